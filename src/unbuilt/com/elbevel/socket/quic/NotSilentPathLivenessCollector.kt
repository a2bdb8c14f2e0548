package com.elbevel.socket.quic

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards a [PathLiveness] emission to the downstream collector
 * unless it's [PathLiveness.Silent].
 */
public class NotSilentPathLivenessCollector(
    private val downstream: FlowCollector<PathLiveness>,
) : FlowCollector<PathLiveness> {
    override suspend fun emit(value: PathLiveness) {
        // Silent values are dropped without reaching downstream. Every other value is forwarded in
        // order, and this call suspends until downstream emit returns.
        if (value !is PathLiveness.Silent) {
            downstream.emit(value)
        }
    }
}
