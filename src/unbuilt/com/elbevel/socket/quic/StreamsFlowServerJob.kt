package com.elbevel.socket.quic

import kotlinx.coroutines.awaitCancellation

/**
 * Server-side connection body for `streamsFlowCompletesWhenConnectionCloses`:
 * accepts one peer-initiated stream, then suspends until the parent scope
 * cancels.
 */
suspend fun QuicScope.serverJob() {
    acceptStream() // accept exactly one peer-initiated stream
    // Keeps the server side of the connection open until the parent scope cancels it.
    awaitCancellation()
}
