/*
 * Launches the server's handler job in the given scope, connects one client to the server's port,
 * then waits for the handler's signal.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

internal suspend fun QuicServer.serverAcceptsConnectionBody(
    scope: CoroutineScope,
    testSuite: QuicServerTestSuite,
) {
    val handlerRan = CompletableDeferred<Unit>()
    val serverJob = scope.launch { runServerJob(handlerRan) }
    try {
        // Connecting alone should make the server run its connection handler
        withQuicConnection("localhost", port, testSuite.testQuicOptions, timeout = 10.seconds) { }
        // Fails with a timeout if the handler never signals.
        withTimeout(10.seconds) { awaitHandlerRan(handlerRan) }
    } finally {
        // Runs in finally so the server job stops even when connecting or waiting throws.
        serverJob.cancel()
    }
}
