package com.elbevel.socket.quic

import com.elbevel.socket.udp.UdpSocket
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * The PARENT `withTimeout` firing mid-establishment must stay the parent's [TimeoutCancellationException]; a
 * [QuicCloseException] would mean [withQuicConnection] took the parent's deadline for its own bound.
 *
 * The establishment bound stays well above the parent's deadline, so the parent is the one that fires.
 */
suspend fun QuicIdleTimeoutTestSuite.aParentDeadlineFiringDuringEstablishmentStaysTheParentsCancellation() {
    // A bound socket that never answers, so the handshake can only stall.
    val silent = UdpSocket.bind("127.0.0.1", 0)
    try {
        val parentDeadline = 1.seconds.scaled
        val bound = 5.seconds.scaled
        // Failing with QuicCloseException here means the parent's cancellation was turned into a
        // connect failure.
        assertFailsWith<TimeoutCancellationException>(
            "a parent withTimeout firing during establishment must surface as the PARENT's cancellation; a " +
                "QuicCloseException here means withQuicConnection mistook the parent's deadline for its own " +
                "$bound bound and swallowed a cancellation into a failure",
        ) {
            // The parent deadline is 1 second scaled against a 5 second scaled bound, so the
            // parent fires first and its cancellation must pass through unchanged.
            withTimeout(parentDeadline) {
                withQuicConnection(
                    "127.0.0.1",
                    silent.localAddress.port,
                    options(QuicIdleTimeoutTestSuite.STALLED_HANDSHAKE_IDLE),
                    establishmentTimeout = bound,
                ) {
                    error("unreachable: the peer never answers, so this block can never run")
                }
            }
        }
    } finally {
        // Closing in finally releases the port whichever way the timeout ends.
        silent.close()
    }
}
