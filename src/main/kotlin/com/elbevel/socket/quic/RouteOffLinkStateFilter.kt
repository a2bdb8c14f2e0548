package com.elbevel.socket.quic

import com.elbevel.socket.NetworkState
import com.elbevel.socket.canRouteOffLink
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters an `upstream` [Flow] of [NetworkState] emitting only
 * values where [NetworkState.canRouteOffLink] is `true`.
 */
public class RouteOffLinkStateFilter(
    private val upstream: Flow<NetworkState>,
) : Flow<NetworkState> {
    /**
     * Each collect starts a fresh collection of upstream. States whose canRouteOffLink is false
     * are dropped rather than held, so a collector sees only later routable states.
     */
    override suspend fun collect(collector: FlowCollector<NetworkState>) {
        upstream.collect { state ->
            if (state.canRouteOffLink) collector.emit(state)
        }
    }
}
