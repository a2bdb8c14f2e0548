package com.elbevel.socket.quic

import com.elbevel.socket.transport.NetworkId
import kotlinx.coroutines.flow.FlowCollector

/**
 * Inner collector for [AwaitRetrySlotUnitFlow]. Ignores the
 * `NetworkId?` value and emits `Unit` for every received value.
 */
internal class AwaitRetrySlotUnitFromNetworkIdCollector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<NetworkId?> {
    /**
     * Null and repeated ids still emit, so one upstream value always gives one tick.
     */
    override suspend fun emit(value: NetworkId?) {
        downstream.emit(Unit)
    }
}
