/*
 * Launches rapidBindServerJob in the given scope and opens a client connection to this server's
 * port. It then waits up to five seconds for handlerRan to complete.
 */
package com.elbevel.socket.quic

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

suspend fun QuicServer.rapidBindConnectCloseServerBlock(
    scope: CoroutineScope,
    suite: QuicServerTestSuite,
) {
    val handlerRan = CompletableDeferred<Unit>()
    val serverJob = scope.launch { rapidBindServerJob(handlerRan) }
    try {
        withQuicConnection(
            host = "localhost",
            port = port,
            options = suite.testQuicOptions,
            timeout = 5.seconds,
            block = rapidBindConnectionBlock(),
        )
        withTimeout(5.seconds) { handlerRan.await() }
    } finally {
        // Cancelling in finally stops the server job even when the connection fails or the wait
        // times out.
        serverJob.cancel()
    }
}
