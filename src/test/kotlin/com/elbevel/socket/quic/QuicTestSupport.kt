package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.flow.ReadResult
import kotlin.time.Duration.Companion.seconds

/** The test certificate (localhost, 127.0.0.1, ::1) and its key, from src/test/resources. */
internal val testTls = QuicTlsConfig(resourceText("quic-test-cert.pem"), resourceText("quic-test-key.pem"))

/**
 * verifyPeer is off, so clients accept the test certificate without checking its chain.
 */
internal val testOptions = QuicOptions(alpn = listOf("test"), verifyPeer = false, idleTimeout = 5.seconds)

/**
 * The resource name is the failure message, so a missing file is named in the error.
 */
private fun resourceText(name: String): String =
    checkNotNull(QuicTlsConfig::class.java.classLoader.getResource(name)) { name }.readText()

/** [text] in a native buffer ready to write. */
internal fun bufferOf(text: String): ReadBuffer {
    val bytes = text.toByteArray()
    return BufferFactory.Default.allocate(bytes.size).apply {
        writeBytes(bytes, 0, bytes.size)
        // Switches from writing to reading so a write sends the bytes from the start.
        resetForRead()
    }
}

/**
 * Consumes every remaining byte and decodes them with the platform default charset.
 */
internal fun ReadBuffer.text(): String = String(readByteArray(remaining()))

/** Everything the peer sends on [stream] until it ends it. */
internal suspend fun QuicByteStream.readToEnd(): String = buildString {
    while (true) {
        // Reset or Failed fails the caller rather than returning partial text.
        when (val r = read(5.seconds)) {
            is ReadResult.Data -> append(r.buffer.text())
            ReadResult.End -> return@buildString
            else -> error("stream ended with $r")
        }
    }
}

/** Writes back everything read from [stream] until the peer ends it, then ends it too. */
internal suspend fun QuicByteStream.echo() {
    while (true) {
        when (val r = read(5.seconds)) {
            is ReadResult.Data -> write(r.buffer, 5.seconds)
            else -> break
        }
    }
    // Reached on End and also on Reset or Failed, since any non-Data read leaves the loop.
    shutdownSend()
}
