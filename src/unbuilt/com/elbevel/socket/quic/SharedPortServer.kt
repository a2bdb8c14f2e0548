package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred

/**
 * Drive the [server] loop: signal [listening], then serve each
 * connection's first stream through [replyToFirstStream].
 */
suspend fun QuicServerTestSuite.runSharedPortServer(
    listening: CompletableDeferred<Unit>,
    server: QuicServer,
) {
    // Listening is signalled before serving starts, since `connections` suspends until serving
    // ends.
    listening.complete(Unit)
    server.connections { replyToFirstStream(this) }
}
