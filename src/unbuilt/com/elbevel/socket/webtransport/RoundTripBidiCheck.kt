/*
 * Runs one echo round trip over a session's bidirectional stream, then asserts that both the
 * client and the server QUIC traces captured events and that the server ring starts with an
 * incoming datagram, so trace capture is shown to work before failure reports rely on it.
 */
package com.elbevel.socket.webtransport

import com.elbevel.socket.http3.Http3Server
import kotlin.test.assertEquals
import kotlin.test.assertTrue

internal suspend fun WebTransportTestSuite.roundTripBidiCheck(http3Server: Http3Server) {
    val session = openSingleSession("https://localhost:${http3Server.port}/wt")
    try {
        // The expected reply is the sent text with an echo: prefix.
        assertEquals("echo:hello", session.roundTripBidi("hello"))
        assertTrue(
            diagnostics.clientEventCount > 0,
            "client QUIC trace is empty after a completed round trip: the capture is not wired on this platform, so a failure report here cannot tell a client that sent nothing from one that sent into the void",
        )
        assertTrue(
            diagnostics.serverEventCount > 0,
            "server QUIC trace is empty after a completed round trip",
        )
        assertTrue(
            diagnostics.serverRingStartsWithDatagramIn,
            "the server's receive loop did not record the accept-time datagram of a completed round trip: the server-level capture is not wired on this platform",
        )
    } finally {
        session.close()
    }
}
