package com.elbevel.socket.quic

import com.elbevel.socket.NetworkState
import com.elbevel.socket.transport.NetworkId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a `Flow<NetworkState>` to a `Flow<NetworkId?>` carrying the
 * network id of each state.
 */
internal class AwaitRetrySlotNetworkIdFlow(
    private val upstream: Flow<NetworkState>,
) : Flow<NetworkId?> {
    /**
     * A new collector is made per collect call. The flow is cold; upstream starts only when this
     * is collected.
     */
    override suspend fun collect(collector: FlowCollector<NetworkId?>) {
        upstream.collect(AwaitRetrySlotNetworkIdCollector(collector))
    }
}
