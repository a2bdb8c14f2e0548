package com.elbevel.socket.quic

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filtered view of a `Flow<PathLiveness>` used while awaiting a
 * retry slot. [AwaitRetrySlotFilterCollector] decides which values
 * are forwarded to the downstream collector.
 */
internal class AwaitRetrySlotFilterFlow(
    private val upstream: Flow<PathLiveness>,
) : Flow<PathLiveness> {
    /**
     * Each collect call builds a fresh filter collector, so any state it holds starts over per
     * collection. The flow is cold and adds no buffering.
     */
    override suspend fun collect(collector: FlowCollector<PathLiveness>) {
        upstream.collect(AwaitRetrySlotFilterCollector(collector))
    }
}
