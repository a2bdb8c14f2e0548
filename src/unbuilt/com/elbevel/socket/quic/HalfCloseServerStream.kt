/*
 * Accepts one stream and appends the decoded text of each read while the read returns Data. It
 * then writes the collected text back as one reply and closes the stream.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic

import kotlin.time.Duration.Companion.seconds

internal suspend fun QuicScope.halfCloseServerStream() {
    val stream = acceptStream()
    val received = StringBuilder()
    while (true) {
        // Collect data until the read yields anything other than data.
        when (val r = stream.read(5.seconds) { b -> halfCloseServerRead(b) }) {
            is ScopedRead.Data -> received.append(r.value)
            else -> break
        }
    }
    val reply = BufferFactory.deterministic().allocate(received.length)
    reply.writeString(received.toString(), Charset.UTF8)
    // Switches the reply from writing to reading, so that write sends the bytes just written.
    reply.resetForRead()
    stream.write(reply, 5.seconds)
    stream.close()
}
