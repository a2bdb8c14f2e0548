package com.elbevel.socket.webtransport

import com.elbevel.socket.http3.Http3Server
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeout

/**
 * Dial the server's `/wt` endpoint and assert the peer resets the stream we
 * open with WebTransport application error [wtCode]. Closes the session on
 * completion (success or failure).
 */
internal suspend fun WebTransportTestSuite.peerResetsStreamCheck(
    http3Server: Http3Server,
    wtCode: Int,
) {
    diagnostics.mark("dialing")
    val session = openSingleSession("https://localhost:${http3Server.port}/wt")
    try {
        diagnostics.mark("connected; opening bidi stream")
        // Bound the wait so the test fails fast instead of hanging.
        val observed =
            withTimeout(5.seconds) {
                observedResetCode(session)
            }
        diagnostics.mark("reset observed")
        // The code is converted to UInt so both sides of the assertion have the same type as the
        // observed reset code; an Int compared with a UInt would never be equal.
        assertEquals(wtCode.toUInt(), observed)
    } finally {
        // Runs even after a timeout or a failed assertion, so the session is never left open.
        session.close()
    }
}
