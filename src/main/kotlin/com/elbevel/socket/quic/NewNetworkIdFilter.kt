package com.elbevel.socket.quic

import com.elbevel.socket.transport.NetworkId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Filters an `upstream` [Flow] of [NetworkId] to emit only values that
 * [isNewsComparedTo] reports as news relative to the [Attachment]
 * being attempted.
 *
 * Emissions equal to [NetworkId.Unidentified] are dropped.
 */
internal class NewNetworkIdFilter(
    private val upstream: Flow<NetworkId>,
    private val attempting: Attachment,
) : Flow<NetworkId> {
    override suspend fun collect(collector: FlowCollector<NetworkId>) {
        // Unidentified is checked first, so isNewsComparedTo is only called with an identified id.
        // The attempting Attachment is fixed at construction, so every emission is judged against
        // that same attempt.
        upstream.collect { id ->
            if (id != NetworkId.Unidentified && attempting isNewsComparedTo id) {
                collector.emit(id)
            }
        }
    }
}
