package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope

/**
 * Activity keeps the connection alive: with keep-alives sent every
 * [QuicIdleTimeoutTestSuite.KEEPALIVE_INTERVAL], the connection stays usable past the
 * [QuicIdleTimeoutTestSuite.KEEPALIVE_IDLE] idle timeout.
 */
@Suppress("LongMethod")
internal suspend fun QuicIdleTimeoutTestSuite.activityKeepsConnectionAlivePastIdleTimeout(scope: CoroutineScope) {
    // The keep-alive interval is set on the same options the server and client share.
    val opts =
        options(QuicIdleTimeoutTestSuite.KEEPALIVE_IDLE)
            .copy(keepAliveInterval = QuicIdleTimeoutTestSuite.KEEPALIVE_INTERVAL)
    withQuicServer(0, tlsConfig = testTlsConfig(), opts = opts) {
        echoOneStream(scope)

        // Connects are retried because the server may not yet be accepting when the first Initial
        // goes out.
        retryUntil(CONNECT_RETRY_BUDGET, "connect to the keep-alive server") {
            withQuicConnection(
                localhost.hostname,
                localhost.port,
                opts,
                handshakeTimeout = CONNECT_RETRY_BUDGET,
            ) {
                // Wait out the idle stretch first, then prove the connection still carries streams.
                holdsTheConnection.await()
                // Streams are checked only after the idle stretch ends, so success shows the
                // keep-alives held the connection open.
                idleStetchIsOver.await()
                assertSendReceives("the connection that kept itself alive must still carry streams")
            }
        }
    }
}
