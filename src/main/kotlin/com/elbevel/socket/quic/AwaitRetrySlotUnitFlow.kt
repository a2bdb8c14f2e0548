package com.elbevel.socket.quic

import com.elbevel.socket.transport.NetworkId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapter that maps `Flow<NetworkId?>` -> `Flow<Unit>`, turning
 * every network id into a trigger-only tick.
 */
internal class AwaitRetrySlotUnitFlow(
    private val upstream: Flow<NetworkId?>,
) : Flow<Unit> {
    /**
     * Upstream runs only while this flow is collected; every id, null or repeated, yields one
     * tick.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        upstream.collect(AwaitRetrySlotUnitFromNetworkIdCollector(collector))
    }
}
