package com.elbevel.socket.quic

import com.elbevel.socket.NetworkState
import com.elbevel.socket.networkId
import com.elbevel.socket.transport.NetworkId
import kotlinx.coroutines.flow.FlowCollector

/**
 * Inner FlowCollector for [AwaitRetrySlotNetworkIdFlow]. Emits the
 * network id of every received NetworkState to the downstream
 * collector.
 */
internal class AwaitRetrySlotNetworkIdCollector(
    private val downstream: FlowCollector<NetworkId?>,
) : FlowCollector<NetworkState> {
    /**
     * Null ids are passed through rather than dropped, so downstream sees one emission per state,
     * repeats included.
     */
    override suspend fun emit(value: NetworkState) {
        downstream.emit(value.networkId)
    }
}
