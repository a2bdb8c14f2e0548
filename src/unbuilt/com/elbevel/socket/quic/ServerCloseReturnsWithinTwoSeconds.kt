package com.elbevel.socket.quic

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeout

/**
 * Asserts that a full `withQuicServer` open + close cycle completes in
 * under 2 seconds.
 */
suspend fun QuicServerLifecycleTestSuite.serverCloseReturnsWithinTwoSeconds() {
    // The timeout wraps TLS setup as well as the server open and close, so all three share the 2
    // second budget.
    withTimeout(2.seconds) {
        val tls = testTlsConfig()
        withQuicServer(0, tls = tls, options = testQuicOptions) {}
    }
}
