package com.elbevel.socket.quic

import com.elbevel.buffer.Charset
import com.elbevel.buffer.ReadBuffer

/** Reads the remaining bytes of a response buffer as a UTF-8 string. */
internal class PeerStreamResetResponseReader {
    /**
     * The whole rest of the buffer is read, so an empty buffer yields an empty string.
     */
    operator fun invoke(buffer: ReadBuffer): String = buffer.readString(buffer.remaining(), Charset.UTF8)
}
