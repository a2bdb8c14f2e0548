package com.elbevel.socket.webtransport

import kotlinx.coroutines.delay

/**
 * Keep writing until the peer's reset surfaces, and return the first
 * error's application code.
 *
 * Writes `hello` once, then writes `x` every 25 ms until a write or the
 * wait after it fails with a [WebTransportStreamException].
 */
internal suspend fun WebTransportTestSuite.observedResetCode(session: WebTransportSession): UInt? {
    val stream = session.openBidiStream()
    // Marks give diagnostics a trail if the loop hangs.
    diagnostics.mark("first write")
    stream.write(textBuffer("hello"))

    diagnostics.mark("writing until the peer's reset surfaces")
    var code: UInt? = null
    // The loop exits only when a stream exception arrives; a reset that never surfaces keeps it
    // writing.
    while (code == null) {
        try {
            stream.write(textBuffer("x"))
            // Pacing gives the peer's reset time to arrive between writes.
            delay(25)
        } catch (e: WebTransportStreamException) {
            code = e.errorCode
        }
    }
    return code
}
