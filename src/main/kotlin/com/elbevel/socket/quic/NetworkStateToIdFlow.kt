/*
 * Maps each network state from a source flow to its network id, emitting exactly one id per state
 * in source order.
 */
package com.elbevel.socket.quic

import com.elbevel.socket.NetworkState
import com.elbevel.socket.networkId
import com.elbevel.socket.transport.NetworkId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Projection from each [NetworkState] to its [NetworkState.networkId].
 */
internal class NetworkStateToIdFlow(
    private val source: Flow<NetworkState>,
) : Flow<NetworkId> {
    override suspend fun collect(collector: FlowCollector<NetworkId>) {
        // Successive states with equal ids each still emit, so nothing is deduplicated at this
        // step.
        source.collect { state -> collector.emit(state.networkId) }
    }
}
