package com.elbevel.socket.quic

import com.elbevel.buffer.flow.ReadResult
import kotlin.test.assertTrue

private class IdleConnectionTimesOutWithCleanEndBody(
    private val suite: QuicIdleTimeoutTestSuite,
) {
    /**
     * Runs on the live server connection; confirmLive is called only after the warmup echo
     * matches, so a failed handshake is retried rather than counted.
     */
    suspend operator fun invoke(scope: QuicScope, confirmLive: () -> Unit) {
        val stream = scope.openStream()
        // One successful exchange proves the connection is established and
        // working; only then start waiting on the idle timeout.
        if (suite.echoOnce(stream, "warmup") != "warmup") retryConnection()
        confirmLive()

        // Deliberately sent nothing after the warmup echo: the connection
        // must idle out and the stream must end cleanly (End), not hang and
        // not error.
        val next = stream.read(QuicIdleTimeoutTestSuite.READ_TIMEOUT)
        // Only ReadResult.End passes; a timeout, data or exception all fail the test.
        assertTrue(
            next is ReadResult.End,
            "idle timeout should close the stream cleanly (End) within ${QuicIdleTimeoutTestSuite.READ_TIMEOUT}, got $next",
        )
    }
}
