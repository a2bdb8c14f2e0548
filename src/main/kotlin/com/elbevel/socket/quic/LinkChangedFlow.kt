package com.elbevel.socket.quic

import com.elbevel.socket.transport.NetworkId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a transport [Flow] of [NetworkId] into a [Flow] of
 * [MigrationTrigger.LinkChanged].
 *
 * Every emission from the upstream flow maps to [MigrationTrigger.LinkChanged];
 * the [NetworkId] value itself is not carried. Consecutive duplicates are NOT
 * filtered.
 *
 * **Pure projection.** No coroutine state, no completion suppression: collection
 * ends when the upstream flow completes.
 */
class LinkChangedFlow(
    private val upstream: Flow<NetworkId>,
) : Flow<MigrationTrigger.LinkChanged> {
    override suspend fun collect(collector: FlowCollector<MigrationTrigger.LinkChanged>) {
        // Collection suspends here until the upstream completes or throws; exceptions from
        // upstream or downstream propagate unchanged to the caller.
        upstream.collect(Collector(collector))
    }

    private class Collector(
        private val downstream: FlowCollector<MigrationTrigger.LinkChanged>,
    ) : FlowCollector<NetworkId> {
        override suspend fun emit(value: NetworkId) {
            // The value is dropped, so two different networks and a repeat of the same one both
            // produce one identical LinkChanged each.
            downstream.emit(MigrationTrigger.LinkChanged)
        }
    }
}
