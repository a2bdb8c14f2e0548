package com.elbevel.socket.quic

import com.elbevel.socket.udp.UdpSocket
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds

/**
 * Establishment against an endpoint that never answers gives up at the CALLER's bound -- the
 * bound you asked for -- with a local [QuicError.HandshakeTimeout], surfaced as a typed
 * [QuicCloseException] rather than as the caller's own cancellation.
 */
@Suppress("LongMethod")
internal suspend fun QuicIdleTimeoutTestSuite.handshakeStalledPastTheCallersBoundFailsTyped() {
    // A bound local socket that never replies: the address resolves, and no byte ever comes back.
    val silent = UdpSocket.bind("127.0.0.1", 0)
    // The socket is closed in finally so a failed assertion does not leave the port bound for
    // later checks.
    try {
        // The bound is the only deadline in play here; the idle timer set by
        // STALLED_HANDSHAKE_IDLE must not be what ends the wait.
        val bound = 2.seconds.scaled
        val failure =
            assertFailsWith<QuicCloseException>(
                "a handshake stalled past the caller's bound must fail with a typed QUIC close, not with the caller's TimeoutCancellationException",
            ) {
                // The connect runs with no outer withTimeout, so a TimeoutCancellationException
                // cannot come from the caller and any timeout must be the handshake bound.
                withQuicConnection(
                    "127.0.0.1",
                    silent.localAddress.port,
                    options(QuicIdleTimeoutTestSuite.STALLED_HANDSHAKE_IDLE),
                    handshakeTimeout = bound,
                ) {
                    // Reaching the block would mean a handshake completed against a socket that
                    // never sends a byte.
                    error("nothing answered the Initial; the block must never run")
                }
            }
        // The reason names the BOUND that fired, not the idle timer.
        assertEquals(
            QuicCloseReason.ByLocal(QuicError.HandshakeTimeout(bound)),
            failure.closeReason,
            "the reason must name the bound that fired, as a LOCAL decision: it was ours, and it was the establishment deadline — not the idle timer, which is ${QuicIdleTimeoutTestSuite.STALLED_HANDSHAKE_IDLE} away",
        )
    } finally {
        silent.close()
    }
}
