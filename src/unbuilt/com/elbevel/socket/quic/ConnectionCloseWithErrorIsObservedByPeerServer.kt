/*
 * Launches the server job in the given scope, then connects a client block to the same server;
 * serverReadFirst is the one deferred shared between the two sides.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

suspend fun QuicServerTestSuite.connectionCloseWithErrorIsObservedByPeerServer(
    scope: CoroutineScope,
    server: QuicServer,
) {
    val serverReadFirst = CompletableDeferred<String?>()
    val serverJob =
        scope.launch {
            connectionCloseWithErrorIsObservedByPeerServerJob(
                server,
                serverReadFirst,
            )
        }

    try {
        withQuicConnection("localhost", server.port, testQuicOptions, timeout = 10.seconds) {
            connectionCloseWithErrorIsObservedByPeerClientBlock(serverReadFirst)
        }
    } finally {
        // Cancelling in finally stops the server job even when the client block throws.
        serverJob.cancel()
    }
}
