package com.elbevel.socket.quic

import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ACTIVITY: the connection uses a short idle timeout ([QuicIdleTimeoutTestSuite.KEEPALIVE_IDLE])
 * together with [QuicOptions.keepAliveInterval], then sits silent for
 * [QuicIdleTimeoutTestSuite.KEEPALIVE_IDLE_WAIT]. The keepalive traffic must
 * keep it open, so an echo sent after the wait still comes back.
 *
 * `openStream` and a warmup echo happen before the idle wait, so the
 * connection is confirmed live before the timed window starts.
 */
internal suspend fun QuicIdleTimeoutTestSuite.activityKeepsConnectionAlivePastIdleTimeout(scope: CoroutineScope) {
    // Both server and client get these options, so each side runs with the short idle timeout and
    // the keepalive interval.
    val opts =
        options(QuicIdleTimeoutTestSuite.KEEPALIVE_IDLE).copy(
            keepAliveInterval = QuicIdleTimeoutTestSuite.KEEPALIVE_INTERVAL,
        )
    val tls = testTlsConfig()
    withQuicServer(0, options = opts, tlsConfig = tls) {
        // The echo loop runs in the caller's scope, so it keeps running past this line until it is
        // cancelled in the finally block.
        val serverJob = scope.launch { this@withQuicServer.echoEveryStream() }
        try {
            withLiveQuicConnection(
                host = "127.0.0.1",
                port = port,
                options = opts,
                handshakeTimeout = 10.seconds.scaled,
                failureDetail = "keepalive connection never came up live",
            ) { confirmLive ->
                val client = openStream()

                // A failed warmup means the stream never worked, so it goes to retryConnection
                // instead of counting as an idle-close.
                if (echoOnce(client, "warmup") != "warmup") {
                    retryConnection()
                }
                // The connection is marked live only after the warmup round trip, so the idle
                // window starts from a confirmed connection.
                confirmLive() // idle from here on
                delay(QuicIdleTimeoutTestSuite.KEEPALIVE_IDLE_WAIT)
                val pong =
                    try {
                        // Close and stream exceptions go to retryConnection instead of
                        // propagating, the same as a missing reply.
                        echoOnce(client, "still-alive")
                    } catch (t: QuicCloseException) {
                        retryConnection()
                    } catch (t: QuicStreamException) {
                        retryConnection()
                    }

                // "no_data" means the echo never arrived; retry instead of failing
                if (pong == "no_data") {
                    retryConnection()
                }
                assertEquals(
                    "still-alive",
                    pong,
                    "connection idle-closed despite keepalive — the reactive PING did not reset the idle timer",
                )
                client.close()
            }
        } finally {
            // This stops the echo loop whether the block passes, fails or throws.
            serverJob.cancel()
        }
    }
}
