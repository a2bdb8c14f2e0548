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
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.junit.Test

/**
 * Shared large-payload transfer tests for the QUIC stack. The per-stream payload is
 * larger than the initial stream window, so the reader has to grant more credit
 * mid-transfer, and the multi-stream run sends several streams over one connection.
 */
abstract class QuicLargePayloadTestSuite {
    /** TLS config for the suite's target. */
    abstract fun testTlsConfig(): QuicTlsConfig

    /** Hook around each test body; runs it directly by default. */
    protected open suspend fun wrapTestBody(block: suspend () -> Unit) = block()

    // Small stream windows force credit grants during the transfer; the connection
    // window is large enough to hold every stream's payload at once.
    private val options =
        QuicOptions(
            alpnProtocols = listOf("test"),
            flowControl =
                FlowControl(
                    connectionWindow = CONN_WINDOW,
                    initialMaxStreamDataBidiLocal = STREAM_WINDOW,
                    initialMaxStreamDataBidiRemote = STREAM_WINDOW,
                    initialMaxStreamDataUni = STREAM_WINDOW,
                    initialMaxStreamsBidi = 64L,
                ),
            maxIdleTimeout = 30.seconds,
            earlyData = false,
        )

    @Test
    fun largePayloadTransfersIntactOnOneStream() =
        runQuicTest {
            wrapTestBody {
                transferAndVerify(streamCount = 1, perStreamBytes = SINGLE_PAYLOAD)
            }
        }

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

    @Test
    fun multipleInterleavedStreamsTransferIntact() =
        runQuicTest {
            wrapTestBody {
                transferAndVerify(streamCount = MULTI_STREAMS, perStreamBytes = MULTI_PER_STREAM)
            }
        }

    private suspend fun transferAndVerify(
        streamCount: Int,
        perStreamBytes: Int,
        writePath: WritePath = WritePath.Manual,
    ) {
        coroutineScope {
            // Capacity equals the stream count, so every per-stream verifier can send its result
            // without waiting for the client to start receiving.
            val results = Channel<Pair<Long, Boolean>>(streamCount)
            withQuicServer("127.0.0.1", 0, testTlsConfig(), options) {
                val serverJob =
                    launch {
                        val conn = accept(15.seconds)!!
                        while (true) {
                            // A null accept ends the loop; otherwise each stream is verified in
                            // its own coroutine, so a slow stream never blocks accepting the next.
                            val stream = conn.acceptBidiStream(15.seconds) ?: break
                            launch {
                                results.send(stream.verifyPattern())
                            }
                        }
                    }
                try {
                    withQuicConnection("127.0.0.1", port, options, timeout = 15.seconds) {
                        // Writes run concurrently so the streams interleave on the connection.
                        coroutineScope {
                            repeat(streamCount) {
                                launch {
                                    val s = openBidiStream()
                                    s.writeAllPattern(perStreamBytes, writePath)
                                    s.finish(15.seconds)
                                }
                            }
                        }
                        // Results come back in completion order, not open order, so the index in
                        // each message is only a counter and not a stream id.
                        repeat(streamCount) {
                            val (bytes, intact) = results.receive()
                            assertEquals(perStreamBytes.toLong(), bytes, "stream $it byte count")
                            assertTrue(intact, "stream $it payload corrupted")
                        }
                    }
                } finally {
                    // The server loop never ends on its own, so it is cancelled here, even when an
                    // assertion fails, so the enclosing scope can complete.
                    serverJob.cancel()
                }
            }
        }
    }

    /** Drain a stream and check it's the deterministic `i % 251` pattern. */
    private suspend fun QuicByteStream.verifyPattern(): Pair<Long, Boolean> {
        var count = 0L
        var intact = true
        while (true) {
            when (val r = read(15.seconds)) {
                is ReadResult.Data -> {
                    val bytes = r.buffer.readByteArray(r.buffer.remaining())
                    // The buffer is freed as soon as its bytes are copied out, so a 1 MiB transfer
                    // never keeps every received chunk alive at once.
                    freeIfNeeded(r.buffer)
                    for (b in bytes) {
                        // A mismatch only clears the flag and counting goes on, so the full byte
                        // count is still reported alongside the corruption result.
                        if (b != (count % 251).toByte()) intact = false
                        count++
                    }
                }
                else -> return count to intact
            }
        }
    }

    /** Write `total` bytes of the `i % 251` pattern through the chosen write path. */
    private suspend fun QuicByteStream.writeAllPattern(
        total: Int,
        writePath: WritePath,
    ) {
        // The modulus 251 is prime and below 256, so the pattern never lines up with power-of-two
        // chunk sizes; a misplaced or repeated chunk then breaks the check.
        val pattern = ByteArray(total) { (it % 251).toByte() }
        val buf = BufferFactory.deterministic().allocate(total)
        buf.writeBytes(pattern)
        // The buffer must be flipped to read mode, or remaining() would be zero and nothing would
        // be written.
        buf.resetForRead()
        try {
            when (writePath) {
                WritePath.Manual -> writeAll(buf)
                WritePath.Production -> writeFully(buf, 15.seconds)
            }
        } finally {
            buf.freeNativeMemory()
        }
    }

    /** Keep writing until the buffer is drained, advancing it by what each write took. */
    private suspend fun QuicByteStream.writeAll(buf: PlatformBuffer) {
        while (buf.remaining() > 0) {
            val written = write(buf, 15.seconds)
            // write may accept fewer bytes than remain, so the position is moved by the amount
            // actually taken and the loop resends the rest; without this the same bytes would be
            // sent again.
            buf.position(buf.position() + written.value)
        }
    }

    /**
     * Manual drives write() in a loop here, while Production goes through the library's writeFully
     * helper.
     */
    protected enum class WritePath { Manual, Production }

    private companion object {
        /**
         * 1 MiB is eight times STREAM_WINDOW, so the reader has to grant stream credit several
         * times before the transfer can finish.
         */
        const val SINGLE_PAYLOAD = 1 shl 20 // 1 MiB on one stream
        const val MULTI_STREAMS = 4
        /**
         * Four streams of 256 KiB make 1 MiB, well under CONN_WINDOW, so only the per-stream
         * windows limit progress.
         */
        const val MULTI_PER_STREAM = 256 * 1024
        const val STREAM_WINDOW = 128L * 1024
        const val CONN_WINDOW = 8 * 1024L * 1024
    }
}
