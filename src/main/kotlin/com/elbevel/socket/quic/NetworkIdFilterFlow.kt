/*
 * Wraps a network-id flow so its collectors receive only identified ids, kept in their original
 * order.
 */
package com.elbevel.socket.quic

import com.elbevel.socket.transport.NetworkId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Drops [NetworkId.Unidentified] and forwards every other network id.
 */
internal class NetworkIdFilterFlow(
    private val source: Flow<NetworkId>,
) : Flow<NetworkId> {
    override suspend fun collect(collector: FlowCollector<NetworkId>) {
        // Each collect call starts a fresh collection of the source and emits from the collector's
        // coroutine.
        source.collect { id ->
            if (id != NetworkId.Unidentified) {
                collector.emit(id)
            }
        }
    }
}
