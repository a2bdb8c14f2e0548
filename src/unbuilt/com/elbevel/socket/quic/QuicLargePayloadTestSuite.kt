package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.deterministic
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.flow.writeFully
import com.elbevel.buffer.freeIfNeeded
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.junit.Test

/**
 * Large-payload transfer coverage. These cases move streams well past the
 * per-stream (128 KiB) and connection (8 MiB) receive windows, so the sender
 * has to receive repeated flow-control credit updates to finish.
 *
 * The payload is a deterministic i→i%251 byte pattern verified byte-for-byte on
 * receipt, so duplicated, reordered or corrupted data fails the check even when
 * the byte count is right.
 */
abstract class QuicLargePayloadTestSuite {

    /** The shared self-signed test TLS config for the current platform. */
    abstract fun testTlsConfig(): QuicTlsConfig

    /** Wraps each test body; the default implementation just runs it. */
    protected open suspend fun wrapTestBody(block: suspend () -> Unit) = block()

    /**
     * The stream windows are far smaller than the payloads, so the transfers only finish if
     * MAX_STREAM_DATA updates keep arriving.
     */
    private val options =
        QuicOptions(
            alpn = listOf("test"),
            flowControl = FlowControl(CONN_WINDOW, STREAM_WINDOW, STREAM_WINDOW, STREAM_WINDOW, 64L),
            idleTimeout = 30.seconds,
            // The test server uses a self-signed certificate.
            verifyPeer = false,
        )

    private companion object {
        /** One stream well past a single window — the transfer must refill it repeatedly. */
        const val SINGLE_PAYLOAD = 1 shl 20

        /** Number of streams in the interleaved case. */
        const val MULTI_STREAMS = 4
        // 256 KiB per stream, twice the stream window. Four streams total 1 MiB, all under the 8
        // MiB connection window, so only per-stream credit is exhausted.
        const val MULTI_PER_STREAM = 1 shl 18

        /** Per-stream receive window. */
        const val STREAM_WINDOW = 128L * 1024

        /** Connection receive window. */
        const val CONN_WINDOW = 8L * 1024 * 1024
    }

    /** One large stream on a connection: the simplest send/refill path. */
    @Test
    fun largePayloadTransfersIntactOnOneStream() =
        runQuicTest {
            wrapTestBody { transferAndVerify(streamCount = 1, perStreamBytes = SINGLE_PAYLOAD) }
        }

    /**
     * The same large payload, but the client writes through the library's
     * [com.elbevel.buffer.flow.writeFully] helper instead of the hand-rolled
     * [writeAll] loop. Checked with the same byte-exact pattern verification.
     */
    @Test
    fun largePayloadTransfersIntactThroughProductionWriteFully() =
        runQuicTest {
            wrapTestBody {
                transferAndVerify(
                    streamCount = 1,
                    perStreamBytes = SINGLE_PAYLOAD,
                    writePath = WritePath.Production,
                )
            }
        }

    /**
     * Several large streams at once, so their flow-control windows and packets
     * interleave on one connection.
     */
    @Test
    fun multipleInterleavedStreamsTransferIntact() =
        runQuicTest {
            wrapTestBody { transferAndVerify(MULTI_STREAMS, MULTI_PER_STREAM) }
        }

    /** Which client-side write path to exercise. */
    protected enum class WritePath {
        /** Hand-rolled `while (remaining) { stream.write(buf) }` loop. */
        Manual,

        /** The library's `writeFully` helper. */
        Production,
    }

    /** Opens [streamCount] streams on one connection, writes [perStreamBytes] through each in parallel, and checks that the server received each one intact. */
    private suspend fun transferAndVerify(
        streamCount: Int,
        perStreamBytes: Int,
        writePath: WritePath = WritePath.Manual,
    ) = coroutineScope {
        // Capacity equals the stream count, so every server reader can send its result without
        // suspending, even before the client starts receiving.
        val results = Channel<Pair<Long, Boolean>>(streamCount)
        val tlsConfig = testTlsConfig()
        withQuicServer(port = 0, tlsConfig = tlsConfig, options = options) {
            val serverJob =
                launch {
                    connections {
                        streams().collect { stream ->
                            launch {
                                results.send(verifyPattern(stream))
                                stream.close()
                            }
                        }
                    }
                }
            try {
                withQuicConnection("127.0.0.1", port, options, timeout = 15.seconds) {
                    val jobs =
                        (0 until streamCount).map {
                            async {
                                val stream = openStream()
                                writeAllPattern(stream, perStreamBytes, writePath)
                                stream.close()
                            }
                        }
                    // Writers must all finish before results are read. Each result is sent only
                    // after the server sees EOF, which needs the client's close.
                    jobs.awaitAll()
                    // Results arrive in completion order, not stream order. Every stream carries
                    // the same length and pattern, so matching them to streams is unnecessary.
                    repeat(streamCount) {
                        val (bytes, intact) = results.receive()
                        assertEquals(perStreamBytes.toLong(), bytes, "stream transfer truncated/overran ($bytes of $perStreamBytes bytes)")
                        assertTrue(intact, "stream payload corrupted or reordered")
                    }
                }
            } finally {
                // The server collector never ends on its own. Without this cancel the enclosing
                // coroutineScope would wait for it forever, even after the assertions fail.
                serverJob.cancel()
            }
        }
    }

    /** Drains [stream] to EOF, counting bytes and checking each against the i→i%251 pattern. */
    private suspend fun verifyPattern(stream: QuicByteStream): Pair<Long, Boolean> {
        var offset = 0L
        var intact = true
        while (true) {
            when (val r = stream.read(15.seconds)) {
                is ReadResult.Data -> {
                    // Copy the bytes out before the buffer is freed.
                    val bytes = r.buffer.readByteArray(r.buffer.remaining())
                    // Freed after each read, so holding 1 MiB across many reads never keeps more
                    // than one receive buffer alive.
                    r.buffer.freeIfNeeded()
                    for (b in bytes) {
                        // i%251 gives a cycle that never lines up with a power-of-two window or
                        // packet boundary, so a chunk resent from the wrong offset would mismatch
                        // instead of repeating identical bytes.
                        if (b != (offset % 251).toByte()) intact = false
                        offset++
                    }
                }

                else -> {
                    // Any non-data result ends the read, so a stream that stops early still
                    // reports its count and the client's length assertion catches the truncation.
                    return offset to intact
                }
            }
        }
    }

    /**
     * Writes [total] bytes of the i→i%251 pattern through [stream] using [writePath].
     */
    private suspend fun writeAllPattern(
        stream: QuicByteStream,
        total: Int,
        writePath: WritePath,
    ) {
        // Fill a buffer from the deterministic factory with the pattern, then write it
        // to the stream in one of two ways.
        val pattern = ByteArray(total) { (it % 251).toByte() }
        val buf = BufferFactory.deterministic().allocate(total)
        buf.writeBytes(pattern)
        // Without the flip the position sits at the end and remaining() is zero, so nothing would
        // be written.
        buf.resetForRead()
        try {
            when (writePath) {
                WritePath.Manual -> writeAll(stream, buf)
                WritePath.Production -> writeFully(stream, buf, writeTimeout = 15.seconds)
            }
        } finally {
            buf.freeNativeMemory()
        }
    }

    /** Hand-rolled write loop: repeats `write` until every byte is accepted. */
    private suspend fun writeAll(
        stream: QuicByteStream,
        buf: PlatformBuffer,
    ) {
        while (buf.remaining() > 0) {
            // write() does not advance the buffer's position, so advance it by the bytes written.
            val written = stream.write(buf, timeout = 15.seconds)
            // A zero-byte write leaves the position unchanged, so the loop retries. Progress then
            // depends on the peer granting more credit within the timeout.
            buf.position(buf.position() + written.count)
        }
    }
}
