package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.freeIfNeeded
import com.elbevel.buffer.flow.writeFully
import com.elbevel.buffer.nativeMemoryAccess
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

/**
 * Handing `write()` a buffer without native memory, on a connection that declares it
 * requires native memory buffers, must fail by *type* — [QuicNativeMemoryRequiredException]
 * naming the exact mistake — not NPE, not send, and it consumes nothing.
 *
 * Buffers that do have native memory, or connections that don't require it, must be
 * written and round-trip intact.
 */
@OptIn(ExperimentalStdlibApi::class)
internal suspend fun QuicScope.writeRejectsBufferWithoutNativeMemory(suite: QuicServerTestSuite) {
    val caps = capabilities
    val stream = openStream()

    // Whether the write is accepted is read off the buffer itself, never off the platform's name.
    val candidates =
        listOf(
            "BufferFactory.Default" to BufferFactory.Default,
            "BufferFactory.managed()" to BufferFactory.managed(),
        )
    var sawBufferWithoutNativeMemory = false
    for ((name, factory) in candidates) {
        val payload = "502:$name"
        // The payload is plain ASCII, so its UTF-8 byte count equals its character count and this
        // allocation fits it exactly.
        val buf = factory.allocate(payload.length)
        try {
            buf.writeString(payload, Charset.UTF8)
            // After the flip, remaining() equals payload.length, which the rejection branch later
            // checks to prove nothing was consumed.
            buf.resetForRead()
            val hasNativeMemory = buf.nativeMemoryAccess != null
            if (!hasNativeMemory) sawBufferWithoutNativeMemory = true

            // Either condition alone permits the write: native memory satisfies the requirement,
            // and a connection without the requirement takes any buffer.
            if (hasNativeMemory || !caps.requiresNativeMemoryBuffers) {
                // The write is allowed here — prove it round-trips intact.
                stream.writeFully(buf, timeout = 5.seconds)
                // Reading back exactly the payload length keeps each candidate's echo from
                // bleeding into the next read on this shared stream.
                val echoed = suite.readExactly(stream, payload.length)
                assertEquals(payload, echoed, "$name should round-trip")
            } else {
                // No native memory, and this connection needs it: the only accepted
                // answer is a typed error.
                val rejection =
                    assertFailsWith<QuicNativeMemoryRequiredException>(
                        "$name has no native memory and the connection declares $caps, so write must reject it by type (not NPE, not send)",
                    ) {
                        // A single write() rather than writeFully(), so the rejection surfaces
                        // from one call and no retry loop can mask it.
                        stream.write(buf, timeout = 5.seconds)
                    }
                // The target must be this stream's id, not merely any stream.
                assertEquals(QuicWriteTarget.Stream(stream.streamId), rejection.target)
                assertEquals(caps, rejection.capabilities)
                val message = rejection.message ?: ""
                assertTrue(message.contains("stream ${stream.streamId}"), "the message must name the stream: $message")
                assertTrue(
                    message.contains("requiresNativeMemoryBuffers=true"),
                    "the message must quote the declared capability: $message",
                )
                assertTrue(
                    message.contains("QuicScope.bufferFactory"),
                    "the message must say where to allocate from: $message",
                )
                // A refused write consumed none of what it could not send.
                assertEquals(payload.length, buf.remaining(), "a rejected write consumes nothing")
                // Rejection must not tear the stream down, because the final round-trip below
                // reuses it.
                assertTrue(stream.isOpen(), "a rejected write leaves the stream open")
            }
        } finally {
            // Freed in finally, so a failed assertion in either branch still releases the buffer
            // before the next candidate.
            buf.freeIfNeeded()
        }
    }

    // The precondition that makes the rejection check a real claim rather than a
    // branch that never executed: at least one candidate had no native memory.
    assertTrue(
        sawBufferWithoutNativeMemory,
        "precondition: BufferFactory.managed() must allocate a buffer without native memory " +
            "on this platform, or this test proved nothing",
    )

    // The stream is still good: the working path writes through, and it lands.
    val payload = "502:QuicScope.bufferFactory"
    // Allocating from the scope's factory is the path the error message points callers to, so it
    // must always be accepted.
    val out = bufferFactory.allocate(payload.length)
    try {
        out.writeString(payload, Charset.UTF8)
        out.resetForRead()
        stream.writeFully(out, timeout = 5.seconds)
    } finally {
        out.freeIfNeeded()
    }
    assertEquals(payload, suite.readExactly(stream, payload.length))
    stream.close()
}
