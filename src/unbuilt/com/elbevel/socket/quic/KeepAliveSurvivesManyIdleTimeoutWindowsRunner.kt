package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope

/**
 * A connection that is merely idle (no user data) but keeps its PING keepalive
 * firing must not be idle-closed, no matter how many idle timeout windows pass.
 */
private class KeepAliveSurvivesManyIdleTimeoutWindowsRunner(
    private val suite: QuicIdleTimeoutTestSuite,
    private val testScope: CoroutineScope,
) {
    suspend operator fun invoke() {
        // The keepalive interval is set on the same options as the idle timeout, so PINGs must
        // fire within each idle window for the echo to survive.
        val opts = suite.options(QuicIdleTimeoutTestSuite.MANY_WINDOWS_IDLE_TIMEOUT).copy(
            keepAliveInterval = QuicIdleTimeoutTestSuite.MANY_WINDOWS_KEEPALIVE_INTERVAL,
        )
        withQuicServer(
            0,
            tls = suite.testTlsConfig(),
            options = opts,
        ) {
            // confirmLive is a no-op here; the body itself retries on connection failures.
            KeepAliveSurvivesManyIdleTimeoutWindowsBody(suite)(this) {}
        }
    }
}
