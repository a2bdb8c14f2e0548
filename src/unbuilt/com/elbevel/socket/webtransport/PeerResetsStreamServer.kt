/*
 * Accepts a WebTransport session, takes its first incoming bidirectional stream, waits for the
 * client's first bytes, then resets that stream with the caller's code.
 */
package com.elbevel.socket.webtransport

import com.elbevel.buffer.flow.Resettable
import com.elbevel.socket.http3.WebTransportServerExchange
import com.elbevel.socket.quic.read
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

internal suspend fun WebTransportServerExchange.peerResetsStream(wtCode: Int) {
    val session = accept()
    val stream = session.incomingBidiStreams.first()

    // Read the client's first bytes before resetting the stream.
    withTimeout(5.seconds) {
        // The lambda's result is discarded, so this only waits for a read; if none completes
        // within 5 seconds, withTimeout throws and the reset below never runs.
        stream.read { it.remaining() }
    }
    (stream as Resettable).reset(wtCode.toUInt().toLong())
}
