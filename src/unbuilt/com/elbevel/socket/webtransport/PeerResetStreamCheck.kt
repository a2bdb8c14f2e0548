/*
 * Dials one session on the local HTTP/3 server's /wt endpoint, opens a bidirectional stream and
 * writes to it until a write throws WebTransportStreamException, then asserts that its error code
 * equals wtCode. Each diagnostics mark names a phase, so a timeout shows where the check stalled.
 */
package com.elbevel.socket.webtransport

import com.elbevel.socket.http3.Http3Server
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

internal suspend fun WebTransportTestSuite.peerResetStreamCheck(http3Server: Http3Server, wtCode: Int) {
    diagnostics.mark("dialing")
    val session = openSingleSession("https://localhost:${http3Server.port}/wt")
    try {
        diagnostics.mark("connected; opening bidi stream")
        // Bound the whole wait for the peer's reset.
        val observed = withTimeout(5.seconds) {
            val duplex = session.openBidiStream()
            diagnostics.mark("first write")
            duplex.write(textBuffer("hello"))
            // Write until the reset surfaces as an error.
            diagnostics.mark("writing until the peer's reset surfaces")
            var code: UInt? = null
            // Only a caught stream exception sets code, so the loop ends on the first failed
            // write; any other exception, or the 5-second timeout, ends the check instead.
            while (code == null) {
                try {
                    duplex.write(textBuffer("x"))
                    delay(25)
                } catch (e: WebTransportStreamException) {
                    code = e.errorCode
                }
            }
            code
        }
        diagnostics.mark("reset observed")
        assertEquals(wtCode.toUInt(), observed)
    } finally {
        session.close()
    }
}
