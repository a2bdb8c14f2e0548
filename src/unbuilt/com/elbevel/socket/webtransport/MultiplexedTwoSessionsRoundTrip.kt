package com.elbevel.socket.webtransport

import com.elbevel.socket.http3.Http3Server
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Opens two multiplexed WebTransport sessions through one handle and checks that each session's
 * echo comes back with its own payload.
 *
 * 1. The native capability must be [WebTransportSupport.Multiplexed].
 * 2. Open two sessions (`/a`, `/b`) through ONE [openMultiplexed] handle.
 * 3. Round-trip a unique payload over a bidirectional stream on EACH session; the reply must be
 *    that payload prefixed with `echo:`.
 *
 * The handle is closed whether or not the checks pass.
 */
class MultiplexedTwoSessionsRoundTrip(
    private val suite: WebTransportTestSuite,
    private val http3Server: Http3Server,
) : suspend () -> Unit {
    override suspend fun invoke() {
        assertTrue(
            webTransportSupport() is WebTransportSupport.Multiplexed,
            "native webTransportSupport() must be Multiplexed (the v6 type-gated capability)",
        )

        val url = "https://localhost:${http3Server.port}/"
        // The URL carries only the host and port; each session picks its path through openSession
        // below.
        val conn = suite.openMultiplexed(url)
        try {
            val sessionA = conn.openSession("/a")
            val sessionB = conn.openSession("/b")

            // Each payload is unique, so a reply routed to the wrong session would fail the
            // equality check.
            val replyA = roundTripBidi(sessionA, "from-a")
            assertEquals("echo:from-a", replyA)
            val replyB = roundTripBidi(sessionB, "from-b")
            assertEquals("echo:from-b", replyB)

            // Sessions are closed explicitly only on success; on failure, closing the handle in
            // finally is the only cleanup.
            sessionA.close()
            sessionB.close()
        } finally {
            conn.close()
        }
    }
}
