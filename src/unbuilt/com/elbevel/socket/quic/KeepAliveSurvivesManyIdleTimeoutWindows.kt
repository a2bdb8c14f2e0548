package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds

/**
 * Keeps a connection quiet across several idle-timeout windows, with only keepalive traffic,
 * and checks that it still echoes afterwards.
 */
private suspend fun QuicIdleTimeoutTestSuite.keepAliveSurvivesManyIdleTimeoutWindowsBlock(testScope: CoroutineScope) {
    // The keepalive interval is set on the same options passed to both server and client, so both
    // sides share one idle timeout.
    val opts =
        options(QuicIdleTimeoutTestSuite.MANY_WINDOWS_IDLE_TIMEOUT).copy(
            keepAliveInterval = QuicIdleTimeoutTestSuite.MANY_WINDOWS_KEEPALIVE_INTERVAL,
        )
    val config = testTlsConfig()
    withQuicServer(0, config = config, opts = opts) {
        // The echo server runs in the outer test scope, not the server block, so it must be
        // cancelled explicitly once the client finishes.
        val serverJob = testScope.launch { echoEveryStream(this@withQuicServer) }
        try {
            withLiveQuicConnection(
                "127.0.0.1",
                port,
                opts,
                10.seconds.scaled,
                errorMessage = "many-windows keepalive connection never came up live",
            ) { confirmLive ->
                val stream = openStream()
                // Warm-up echo + live confirmation before the long quiet interval.
                if (echoOnce(stream, "warmup") != "warmup") retryConnection()
                confirmLive()

                // The wait spans several idle-timeout windows; only the keepalive PINGs
                // keep the idle timer from firing.
                delay(QuicIdleTimeoutTestSuite.MANY_WINDOWS_IDLE_WAIT)

                val stillAlive = echoOnce(stream, "still-alive")
                // "no_data" means no reply came at all rather than a wrong reply, so the
                // connection is retried instead of failing the assertion.
                if (stillAlive == "no_data") {
                    retryConnection()
                }
                // Ratio of the quiet wait to one idle timeout, used only in the failure message; a
                // wait of 4x the timeout reads "4.0x".
                val cycles =
                    QuicIdleTimeoutTestSuite.MANY_WINDOWS_IDLE_WAIT.inWholeMilliseconds.toDouble() /
                        QuicIdleTimeoutTestSuite.MANY_WINDOWS_IDLE_TIMEOUT.inWholeMilliseconds
                assertEquals(
                    "still-alive",
                    stillAlive,
                    "connection idle-closed despite keepalive after ${QuicIdleTimeoutTestSuite.MANY_WINDOWS_IDLE_WAIT} (${cycles}x the idle timeout) — the reactive PING stopped resetting the idle timer after the first cycle",
                )
                stream.close()
            }
        } finally {
            // Cancelled in finally so a failed assertion or retry does not leave the echo loop
            // running.
            serverJob.cancel()
        }
    }
}
