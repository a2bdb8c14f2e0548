package com.elbevel.socket.testsuite.harness

import com.elbevel.buffer.Charset
import com.elbevel.data.readBuffer
import com.elbevel.data.writeString
import com.elbevel.socket.ClientSocket
import com.elbevel.socket.quic.scaled
import kotlin.time.Duration.Companion.seconds

/**
 * Writes [payload] as UTF-8 into this socket, reads one buffer back,
 * and returns it decoded as UTF-8.
 */
internal suspend fun ClientSocket.echoRoundTripPayload(payload: String): String {
    this.writeString(payload, Charset.UTF8, timeout = 5.seconds.scaled)
    val buf = this.readBuffer(timeout = 5.seconds.scaled)
    // Decodes the whole of the single buffer read back, so a reply split across reads comes back
    // partial and a reply joined to later data comes back with extra bytes.
    return buf.readString(buf.remaining(), Charset.UTF8)
}
