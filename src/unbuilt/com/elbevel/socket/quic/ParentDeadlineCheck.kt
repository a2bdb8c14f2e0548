package com.elbevel.socket.quic

import com.elbevel.socket.udp.UdpSocket
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * A `withTimeout` the CALLER wraps around the connect -- outside the internal bound -- must
 * propagate as the parent's own [TimeoutCancellationException], not be swallowed into a
 * "handshake timed out" failure just because it fired during establishment and the internal bound
 * is still ahead on the clock.
 */
@Suppress("LongMethod")
internal suspend fun QuicIdleTimeoutTestSuite.parentDeadlineFiringDuringEstablishmentStaysTheParentsCancellation() {
    val silent = UdpSocket.bind("127.0.0.1", 0)
    try {
        // The parent deadline is shorter than the bound, so the parent always fires first.
        val parentDeadline = 1.seconds.scaled
        // Deliberately ahead of the parent's deadline: a bound that has NOT yet fired when the
        // parent gives up, so any TimeoutCancellationException seen below comes from the parent.
        val bound = 5.seconds.scaled
        // Passing requires withQuicConnection to let the parent's cancellation through unchanged
        // rather than map it to a HandshakeTimeout.
        assertFailsWith<TimeoutCancellationException>(
            "a parent withTimeout firing during establishment must surface as the PARENT's cancellation; a QuicCloseException here means withQuicConnection mistook the parent's deadline for its own $bound bound and swallowed a cancellation into a failure",
        ) {
            // This outer timeout is the one that must surface; it is the only one due to fire
            // within the run.
            withTimeout(parentDeadline) {
                withQuicConnection(
                    "127.0.0.1",
                    silent.localAddress.port,
                    options(QuicIdleTimeoutTestSuite.STALLED_HANDSHAKE_IDLE),
                    handshakeTimeout = bound,
                ) {
                    error("nothing answered the Initial; the block must never run")
                }
            }
        }
    } finally {
        // Closed in finally so the bound port is released even when the assertion fails.
        silent.close()
    }
}
