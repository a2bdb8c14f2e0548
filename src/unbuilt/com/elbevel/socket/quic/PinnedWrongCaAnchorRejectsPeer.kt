package com.elbevel.socket.quic

import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A client whose only trusted CA is one unrelated to the server's certificate must fail
 * the handshake with a [QuicCloseException].
 */
internal suspend fun QuicServerTestSuite.pinnedWrongCaAnchorRejectsPeer(
    scope: CoroutineScope,
    server: QuicServer,
) {
    // The server coroutine is started before the client connects so an accept is pending; it is
    // cancelled in the finally block whatever the outcome.
    val serverJob = scope.launch { pinnedServerJob(server) }
    val clientOptions =
        QuicOptions(
            alpn = listOf("test"),
            idleTimeout = 10.seconds,
            trustedCaCerts = listOf(unrelatedCaPem()),
        )
    try {
        // The test passes only if the failure surfaces as QuicCloseException; any other exception
        // type fails it.
        assertFailsWith<QuicCloseException> {
            withQuicConnection(
                host = "localhost",
                port = server.port,
                quicOptions = clientOptions,
                timeout = 8.seconds,
            ) {
                pinnedClientBlock()
            }
        }
    } finally {
        serverJob.cancel()
    }
}
