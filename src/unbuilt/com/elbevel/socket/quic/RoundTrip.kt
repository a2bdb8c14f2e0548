/*
 * Sends "ping" on a new stream, reads one response and returns its text paired with the negotiated
 * ALPN; the stream is closed either way.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic
import kotlin.time.Duration.Companion.seconds

internal suspend fun QuicScope.roundTrip(): Pair<String, String?> {
    val stream = openStream()
    try {
        val sendBuf =
            BufferFactory.deterministic().allocate(4).also {
                it.writeString("ping", Charset.UTF8)
                it.resetForRead()
            }
        try {
            stream.write(sendBuf, 5.seconds)
        } finally {
            sendBuf.freeNativeMemory()
        }
        val response = stream.read(5.seconds) { it.readResponseText() }
        // A non-Data read result is reported as no_data followed by its class name.
        val reply = if (response is ScopedRead.Data) response.value else "no_data:${response::class.simpleName}"
        return reply to negotiatedAlpn
    } finally {
        stream.close()
    }
}
