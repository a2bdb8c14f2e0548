/*
 * Turns a buffer into text by decoding all of its remaining bytes as UTF-8.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.Charset
import com.elbevel.buffer.ReadBuffer

val pinnedCorrectCaAnchorHandshakeAndEchoSucceedResponse: suspend (ReadBuffer) -> String = { buffer ->
    buffer.readString(buffer.remaining(), Charset.UTF8)
}
