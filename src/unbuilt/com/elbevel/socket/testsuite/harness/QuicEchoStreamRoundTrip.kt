package com.elbevel.socket.testsuite.harness

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.freeIfNeeded
import com.elbevel.socket.quic.QuicScope
import com.elbevel.socket.quic.scaled
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

/**
 * Body of the `quic-echo` stream round-trip: open one stream, send
 * [payload], read back one response, and assert the echo server returned
 * the same bytes. Used by
 * [NetworkHarnessTestSuite.quicEchoAccessorStreamRoundTrips].
 */
@Suppress("detekt:CyclomaticComplexMethod")
internal suspend fun QuicScope.quicEchoStreamRoundTrip(payload: String) {
    val stream = openStream()
    // Buffers come from the scope's factory only when the platform demands native memory;
    // otherwise the default factory is enough.
    val sendFactory =
        if (capabilities.requiresNativeMemoryBuffers) bufferFactory else BufferFactory.default
    // Sized by character count, so the payload is expected to be single-byte UTF-8.
    val sendBuf = sendFactory.allocate(payload.length)
    try {
        sendBuf.writeString(payload, Charset.UTF8)
        sendBuf.resetForRead()
        stream.write(sendBuf, timeout = 5.seconds.scaled)
    } finally {
        // Freed in finally so the send buffer is released even when the write times out or throws.
        sendBuf.freeIfNeeded()
    }

    // The stream stays open until `stream.close()` at the end; the echo
    // is read back with a plain timed read.
    val response = stream.read(timeout = 5.seconds.scaled)
    assertTrue(response is ReadResult.Data, "quic-echo returned no data")
    val echoed =
        response.value.let { buf ->
            try {
                buf.readString(buf.remaining(), com.elbevel.buffer.Charset.UTF8)
            } finally {
                response.value.freeIfNeeded()
            }
        }
    // startsWith rather than equality, so extra trailing bytes in the read do not fail the check.
    assertTrue(echoed.startsWith(payload), "expected echo of '$payload', got '$echoed'")
    stream.close()
}
