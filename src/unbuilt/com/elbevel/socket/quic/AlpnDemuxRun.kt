package com.elbevel.socket.quic

import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One listener offering two ALPNs; each client round trip must be answered
 * by the handler registered for the ALPN it requested.
 */
internal suspend fun QuicServerTestSuite.alpnDemuxRun(scope: CoroutineScope) {
    // The listener offers both protocols, so either client request can negotiate successfully.
    val serverOptions =
        QuicOptions(
            alpn = listOf("proto-a", "proto-b"),
            idleTimeout = 10.seconds,
            verifyPeer = false,
        )
    // Port 0 lets the system pick a free port, which is then read back as port.
    withQuicServer(
        portRequest = 0,
        tlsConfig = testTlsConfig(),
        options = serverOptions,
    ) {
        val serverJob = scope.launch { alpnDemuxServer(this@withQuicServer) }
        try {
            // The expected pair is the tagged echo and the negotiated ALPN, proving that dispatch
            // followed the requested protocol.
            assertEquals("a:ping" to "proto-a", roundTrip(port, "proto-a"))
            assertEquals("b:ping" to "proto-b", roundTrip(port, "proto-b"))
        } finally {
            // Cancelling in finally stops the server loop even when an assertion fails.
            serverJob.cancel()
        }
    }
}
