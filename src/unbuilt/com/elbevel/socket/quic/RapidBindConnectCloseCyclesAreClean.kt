/*
 * Starts a server coroutine in the caller's scope, makes one client connection, then waits at most
 * five seconds for the handler's signal; the server job is cancelled even when the connection or
 * the wait throws.
 */
package com.elbevel.socket.quic

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Connects once to the server, then waits until the server-side handler has signalled
 * that it ran.
 */
internal suspend fun QuicServerTestSuite.rapidBindConnectCloseCyclesAreClean(
    scope: CoroutineScope,
    server: QuicServer,
) {
    val handlerRan = CompletableDeferred<Unit>()
    val serverJob = scope.launch { rapidServerJob(server, handlerRan) }
    try {
        withQuicConnection(
            host = "localhost",
            port = server.port,
            options = testQuicOptions,
            connectTimeout = 5.seconds,
        ) {
            rapidClientBlock()
        }
        // This wait starts only after the client block returns, so a signal that never arrives
        // ends the test with a timeout instead of hanging.
        withTimeout(5.seconds) {
            rapidAwaitHandlerRan(handlerRan)
        }
    } finally {
        serverJob.cancel()
    }
}
