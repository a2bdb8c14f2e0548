package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope

/**
 * Starts a server with the stream-silence idle timeout and keepalive interval
 * and runs the test handler against it.
 */
private class OneSidedStreamSilenceRunner(
    private val suite: QuicIdleTimeoutTestSuite,
    private val testScope: CoroutineScope,
) {
    suspend operator fun invoke() {
        // The stream-silence timeout and keepalive are paired on one options object, which is
        // passed both to the server and on to the handler.
        val opts = suite.options(QuicIdleTimeoutTestSuite.STREAM_SILENCE_IDLE_TIMEOUT).copy(
            keepAliveInterval = QuicIdleTimeoutTestSuite.STREAM_SILENCE_KEEPALIVE_INTERVAL,
        )
        withQuicServer(
            0,
            tls = suite.testTlsConfig(),
            options = opts,
        ) {
            OneSidedStreamSilenceLambda(testScope, opts, suite)(this)
        }
    }
}
