/*
 * Echoes one accepted QUIC stream: each chunk read is written back, and any read result other than
 * data closes the stream and ends the handler.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.freeIfNeeded
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.flow.writeFully
import kotlin.time.Duration.Companion.seconds

internal class EchoEveryStreamHandler {
    suspend operator fun QuicScope.invoke() {
        val s = acceptStream()
        while (true) {
            when (val r = s.read(QuicIdleTimeoutTestSuite.KEEPALIVE_IDLE_WAIT + 5.seconds.scaled)) {
                is ReadResult.Data -> try {
                    s.writeFully(r.buffer, timeout = 5.seconds.scaled)
                } finally {
                    // Frees the buffer even when the write throws or times out.
                    r.buffer.freeIfNeeded()
                }
                else -> { s.close(); return }
            }
        }
    }
}
