package com.elbevel.socket.quic

import com.elbevel.socket.udp.UdpSocket
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds

/**
 * The call's own bound firing is a genuine connect failure and must come out as a [QuicCloseException], not as the
 * caller's `TimeoutCancellationException`, and its [QuicCloseException.closeReason] must name the establishment
 * bound as a local decision rather than the idle timer.
 */
suspend fun QuicIdleTimeoutTestSuite.aHandshakeStalledPastTheCallersBoundFailsTypedNotAsTheCallersCancellation() {
    // A bound socket that never answers, so the handshake can only stall.
    val silent = UdpSocket.bind("127.0.0.1", 0)
    try {
        val bound = 2.seconds.scaled
        val failure = assertFailsWith<QuicCloseException>(
            "a handshake stalled past the caller's bound must fail with a typed QUIC close, not with the caller's " +
                "TimeoutCancellationException",
        ) {
            // Only establishmentTimeout limits this call; it is set below STALLED_HANDSHAKE_IDLE
            // so the establishment deadline is the one that fires.
            withQuicConnection(
                host = "127.0.0.1",
                port = silent.localAddress.port,
                options = options(QuicIdleTimeoutTestSuite.STALLED_HANDSHAKE_IDLE),
                establishmentTimeout = bound,
            ) {
                error("unreachable: the peer never answers, so this block can never run")
            }
        }
        // The expected cause is a local HandshakeTimeout carrying the exact bound passed in, so a
        // reason built from the idle timer or marked as remote fails this check.
        assertEquals(
            QuicCloseReason.ByLocal(QuicError.HandshakeTimeout(bound, null)),
            failure.closeReason,
            "the reason must name the bound that fired, as a LOCAL decision: it was ours, and it was the " +
                "establishment deadline \u2014 not the idle timer, which is " +
                "${QuicIdleTimeoutTestSuite.STALLED_HANDSHAKE_IDLE} away",
        )
    } finally {
        // Closing in finally releases the bound port even when an assertion above throws.
        silent.close()
    }
}
