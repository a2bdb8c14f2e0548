package com.elbevel.socket.quic

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * The handler runs for the one accepted connection. Handshake establishment on the
 * client side is witnessed by the handshake completing without error; the handler's
 * side is bounded with the same timeout as the rest of the round trip.
 */
internal suspend fun QuicServerTestSuite.serverAcceptsConnection(
    scope: CoroutineScope,
    server: QuicServer,
) {
    val handlerRan = CompletableDeferred<Unit>()
    val serverJob = scope.launch { acceptServerJob(server, handlerRan) }
    try {
        withQuicConnection(
            host = "localhost",
            port = server.port,
            options = testQuicOptions,
            connectTimeout = 10.seconds,
        ) {
            acceptClientBlock()
        }
        // The client's handshake already succeeded; this separately bounds waiting for the server
        // handler, using the same ten seconds as the connect timeout.
        withTimeout(10.seconds) {
            acceptAwaitHandlerRan(handlerRan)
        }
    } finally {
        // Cancelled in finally so the server coroutine never outlives the test, even on failure.
        serverJob.cancel()
    }
}
