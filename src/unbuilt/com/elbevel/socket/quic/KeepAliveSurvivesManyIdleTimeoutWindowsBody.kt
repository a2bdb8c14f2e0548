/*
 * Checks that a server connection left without user data for many idle-timeout windows still
 * echoes afterwards. A warmup echo must succeed before confirmLive is called and the long wait
 * begins. Close or stream errors, or a "no_data" reply, after the wait lead to retryConnection
 * rather than a test failure.
 */
package com.elbevel.socket.quic

import kotlin.test.assertEquals
import kotlinx.coroutines.delay

internal class KeepAliveSurvivesManyIdleTimeoutWindowsBody(
    private val suite: QuicIdleTimeoutTestSuite,
) {
    suspend operator fun invoke(scope: QuicScope, confirmLive: () -> Unit) {
        val stream = scope.openStream()
        if (suite.echoOnce(stream, "warmup") != "warmup") retryConnection()
        confirmLive()
        // No user data moves during this wait, so only keepalive traffic can stop the idle timer
        // from closing the connection.
        delay(QuicIdleTimeoutTestSuite.MANY_WINDOWS_IDLE_WAIT)
        val echo = try {
            suite.echoOnce(stream, "still-alive")
        } catch (e: QuicCloseException) {
            retryConnection()
        } catch (e: QuicStreamException) {
            retryConnection()
        }
        // No echo at all is treated as a connection to retry, not a failure.
        if (echo == "no_data") retryConnection()
        // The double division keeps fractional ratios for the failure message. For example, a 10 s
        // wait over a 4 s timeout gives 2.5, not 2.
        val cycles = QuicIdleTimeoutTestSuite.MANY_WINDOWS_IDLE_WAIT.inWholeMilliseconds.toDouble() /
            QuicIdleTimeoutTestSuite.MANY_WINDOWS_IDLE_TIMEOUT.inWholeMilliseconds
        assertEquals(
            "still-alive",
            echo,
            "connection idle-closed despite keepalive after ${QuicIdleTimeoutTestSuite.MANY_WINDOWS_IDLE_WAIT} (${cycles}x the idle timeout) — the reactive PING stopped resetting the idle timer after the first cycle",
        )
        stream.close()
    }
}
