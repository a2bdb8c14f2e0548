/*
 * A set of abstract JUnit tests that starts a QUIC echo server and sends it concurrent streams on
 * one connection, concurrent connections, and a sequential soak loop, checking every echoed
 * payload byte for byte. In each test a launched server job collects connections and runs
 * echoEveryStream on each one. That function reads each chunk, writes it back and records it in a
 * shared EchoOwnershipLedger. The client sends through echoExact and rebuilds the reply in
 * readExactly. The server job is cancelled in a finally once the client work ends, and the ledger
 * is checked only after the server's coroutineScope has returned. Subclasses supply the TLS config
 * and may wrap each test body, and a UTF-8 decode failure becomes an AssertionError carrying a hex
 * and printable dump.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.freeIfNeeded
import com.elbevel.socket.TransportConfig
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.junit.Test
import java.nio.charset.CharacterCodingException
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Shared multiplexing / concurrency / soak tests for the QUIC stream API.
 *
 * Every test drives a QUIC echo server and verifies exact payload identity per stream, so a
 * dropped stream surfaces as a timeout, a crossed frame surfaces as a mismatched echo, and a
 * leaked buffer surfaces as a non-zero ownership-ledger balance.
 */
abstract class QuicConcurrencySoakTestSuite {
    /**
     * Each test calls this once, when it starts its own server, so a subclass may return either a
     * fresh or a shared config.
     */
    abstract fun testTlsConfig(): QuicTlsConfig

    /**
     * One instance is shared by every client connection in every test of this suite instance.
     */
    internal val options =
        QuicOptions(alpn = listOf("test"), idleTimeout = 30.seconds.scaled, verifyPeer = false)

    /** Hook that lets a backend wrap every test body; runs [block] as is by default. */
    protected open suspend fun wrapTestBody(block: suspend () -> Unit) {
        block()
    }

    @Test
    fun manyConcurrentStreamsOnOneConnectionRoundTrip() =
        runQuicTest {
            wrapTestBody {
                val serverLedger = EchoOwnershipLedger()
                coroutineScope {
                    withQuicServer(testTlsConfig()) {
                        // Launches one child per accepted connection so connections are echoed in
                        // parallel; this job is cancelled in the finally below rather than
                        // awaited.
                        val serverJob =
                            launch {
                                connections().collect { connection ->
                                    launch { connection.echoEveryStream(serverLedger) }
                                }
                            }
                        // The finally cancels the server even when a client assertion throws, so
                        // the enclosing scope is not left waiting on the still-running accept
                        // loop.
                        try {
                            withQuicConnection("127.0.0.1", port, options, timeout = 15.seconds.scaled) {
                                // The inner coroutineScope makes one failed async cancel its
                                // siblings and rethrow before the connection block returns.
                                coroutineScope {
                                    (0 until CONCURRENT_STREAMS)
                                        .map { i ->
                                            async {
                                                // Each stream gets a distinct payload, so crossed
                                                // streams show up as a mismatched echo; for example,
                                                // stream 3 sends "stream 3 payload", which is 16
                                                // bytes.
                                                val payload = "stream $i payload"
                                                // Opened inside the async, so all streams of the
                                                // connection are open at the same time.
                                                val sid = openBidirectionalStream()
                                                try {
                                                    withQuicStream(sid, timeout = 15.seconds.scaled) { stream ->
                                                        assertEquals(payload, stream.echoExact(payload))
                                                    }
                                                } finally {
                                                    // The stream is closed even when the echo times out
                                                    // or the assertion fails.
                                                    closeStream(sid)
                                                }
                                            }
                                        }.awaitAll()
                                }
                            }
                        } finally {
                            serverJob.cancel()
                        }
                    }
                }
                // This runs only after the coroutineScope above has returned, so the server job
                // and its per-connection children have all finished.
                serverLedger.assertNoLeaks("manyConcurrentStreamsOnOneConnectionRoundTrip")
            }
        }

    @Test
    fun manyConcurrentStreamsHighConcurrencyRoundTrip() =
        runQuicTest(timeout = 25.seconds) {
            wrapTestBody {
                val label = "manyConcurrentStreamsHighConcurrency"
                // The catch only prints the time scale and stream count, then rethrows, so the
                // test still fails with its original error.
                try {
                    val serverLedger = EchoOwnershipLedger()
                    coroutineScope {
                        withQuicServer(testTlsConfig()) {
                            val serverJob =
                                launch {
                                    connections().collect { connection ->
                                        launch { connection.echoEveryStream(serverLedger) }
                                    }
                                }
                            try {
                                withQuicConnection("127.0.0.1", port, options, timeout = 20.seconds.scaled) {
                                    coroutineScope {
                                        (0 until HIGH_CONCURRENT_STREAMS)
                                            .map { i ->
                                                async {
                                                    val payload = "stream $i payload"
                                                    val sid = openBidirectionalStream()
                                                    try {
                                                        withQuicStream(sid, timeout = 20.seconds.scaled) { stream ->
                                                            assertEquals(payload, stream.echoExact(payload))
                                                        }
                                                    } finally {
                                                        closeStream(sid)
                                                    }
                                                }
                                            }.awaitAll()
                                    }
                                }
                            } finally {
                                serverJob.cancel()
                            }
                        }
                    }
                    serverLedger.assertNoLeaks("manyConcurrentStreamsHighConcurrencyRoundTrip")
                } catch (t: Throwable) {
                    // The line carries the scale factor and the stream count to help tell apart
                    // failures under different time scales.
                    println("DIFF-DEBUG $label scale=${testTimeScale()} streams=$HIGH_CONCURRENT_STREAMS")
                    throw t
                }
            }
        }

    @Test
    fun manyConnectionsConcurrentlyRoundTrip() =
        runQuicTest {
            wrapTestBody {
                val serverLedger = EchoOwnershipLedger()
                coroutineScope {
                    withQuicServer(testTlsConfig()) {
                        val serverJob =
                            launch {
                                connections().collect { connection ->
                                    launch { connection.echoEveryStream(serverLedger) }
                                }
                            }
                        try {
                            // Each connection runs in its own async with its own handshake, so the
                            // server sees several connections at once.
                            val results =
                                (0 until CONCURRENT_CONNECTIONS).map { i ->
                                    // Distinct payload per connection so concurrent
                                    // connections prove they don't cross streams with one another.
                                    async {
                                        withQuicConnection("127.0.0.1", port, options, timeout = 15.seconds.scaled) {
                                            // For i = 3 this gives "conn 3 payload 3007".
                                            val payload = "conn $i payload ${i * 1000 + 7}"
                                            val sid = openBidirectionalStream()
                                            val echoed =
                                                try {
                                                    withQuicStream(sid, timeout = 15.seconds.scaled) { stream ->
                                                        stream.echoExact(payload)
                                                    }
                                                } finally {
                                                    closeStream(sid)
                                                }
                                            // The check sits inside the connection block, so a
                                            // mismatch fails before that connection closes. The
                                            // returned string is what awaitAll collects.
                                            assertEquals(payload, echoed)
                                            echoed
                                        }
                                    }
                                }
                            results.awaitAll()
                        } finally {
                            serverJob.cancel()
                        }
                    }
                }
                serverLedger.assertNoLeaks("manyConnectionsConcurrentlyRoundTrip")
            }
        }

    @Test
    fun manyConnectionsHighConcurrencyRoundTrip() =
        runQuicTest(timeout = 30.seconds) {
            wrapTestBody {
                val label = "manyConnectionsHighConcurrency"
                try {
                    val serverLedger = EchoOwnershipLedger()
                    coroutineScope {
                        withQuicServer(testTlsConfig()) {
                            val serverJob =
                                launch {
                                    connections().collect { connection ->
                                        launch { connection.echoEveryStream(serverLedger) }
                                    }
                                }
                            try {
                                val results =
                                    (0 until HIGH_CONCURRENT_CONNECTIONS).map { i ->
                                        async {
                                            withQuicConnection("127.0.0.1", port, options, timeout = 25.seconds.scaled) {
                                                // For i = 5 this gives "connection 5 of 24".
                                                val payload = "connection $i of $HIGH_CONCURRENT_CONNECTIONS"
                                                val sid = openBidirectionalStream()
                                                val echoed =
                                                    try {
                                                        withQuicStream(sid, timeout = 25.seconds.scaled) { stream ->
                                                            stream.echoExact(payload)
                                                        }
                                                    } finally {
                                                        closeStream(sid)
                                                    }
                                                assertEquals(payload, echoed)
                                                echoed
                                            }
                                        }
                                    }
                                results.awaitAll()
                            } finally {
                                serverJob.cancel()
                            }
                        }
                    }
                    serverLedger.assertNoLeaks("manyConnectionsHighConcurrencyRoundTrip")
                } catch (t: Throwable) {
                    println("DIFF-DEBUG $label scale=${testTimeScale()} connections=$HIGH_CONCURRENT_CONNECTIONS")
                    throw t
                }
            }
        }

    /**
     * Repeats the echo [SOAK_ROUNDS] times on one connection whose buffers come from a
     * [TrackingBufferFactory], then checks the server ledger for leaks.
     */
    @Test
    fun sustainedEchoLoopHasNoPerOperationLeak() =
        runQuicTest {
            wrapTestBody {
                val tracking = TrackingBufferFactory()
                val serverLedger = EchoOwnershipLedger()
                coroutineScope {
                    withQuicServer(testTlsConfig()) {
                        val serverJob =
                            launch {
                                connections().collect { connection ->
                                    launch { connection.echoEveryStream(serverLedger) }
                                }
                            }
                        try {
                            // Only this test passes a TransportConfig, so only client buffers come
                            // from the tracking factory; the server is not given it.
                            val config = TransportConfig(bufferFactory = tracking)
                            withQuicConnection("127.0.0.1", port, options, config, timeout = 15.seconds.scaled) {
                                // Rounds run one after another, each with its own stream, so
                                // anything kept per operation adds up across all 128 rounds.
                                repeat(SOAK_ROUNDS) { round ->
                                    val payload = "soak round $round"
                                    val sid = openBidirectionalStream()
                                    try {
                                        withQuicStream(sid, timeout = 15.seconds.scaled) { stream ->
                                            assertEquals(payload, stream.echoExact(payload))
                                        }
                                    } finally {
                                        closeStream(sid)
                                    }
                                }
                            }
                        } finally {
                            serverJob.cancel()
                        }
                    }
                }
                // With 128 rounds, keeping one buffer per round would exceed the limit of 80,
                // while up to 80 leftover buffers are tolerated.
                val live = tracking.liveCount
                assertTrue(
                    live <= MAX_RESIDUAL_BUFFERS,
                    "soak left $live live client buffers (> $MAX_RESIDUAL_BUFFERS over $SOAK_ROUNDS rounds) — a per-operation buffer leak",
                )
                serverLedger.assertNoLeaks("sustainedEchoLoopHasNoPerOperationLeak")
            }
        }

    /** Accept streams until cancelled, echoing each exact payload back. */
    internal suspend fun QuicScope.echoEveryStream(ledger: EchoOwnershipLedger) {
        // Collect handles one stream at a time, so on a connection the next stream is not taken up
        // until this read loop breaks.
        streams().collect { stream ->
            coroutineScope {
                // The loop ends on any read result that is not Data, or when the coroutine is
                // cancelled.
                while (isActive) {
                    val data = stream.read(10.seconds.scaled)
                    if (data is ReadResult.Data) {
                        // The received buffer is reset for reading before it is written back, the
                        // same step echoExact takes after filling its buffer.
                        data.value.resetForRead()
                        stream.write(data.value, 10.seconds.scaled)
                        // The ledger is given the buffer after the write and before freeIfNeeded,
                        // so it sees the buffer while it is still live.
                        ledger.completeOne(data.value)
                        freeIfNeeded(data.value)
                    } else {
                        break
                    }
                }
            }
        }
    }

    /**
     * Writes [payload] as UTF-8 to this stream, frees the outgoing buffer, and reads the echo
     * back; an echo that is not valid UTF-8 fails with a corruption report.
     */
    internal suspend fun QuicByteStream.echoExact(payload: String): String {
        // The size is the character count, which equals the UTF-8 byte count for the ASCII
        // payloads these tests send.
        val out = BufferFactory.deterministic().allocate(payload.length)
        out.writeString(payload, Charset.UTF8)
        out.resetForRead()
        try {
            // The outgoing buffer is freed in the finally whether or not the write succeeds, and
            // only then is the echo read.
            write(out, 10.seconds.scaled)
        } finally {
            out.freeNativeMemory()
        }
        // The expected byte count is the payload length; for example, "soak round 7" waits for 12
        // bytes.
        return readExactly(payload.length, 10.seconds.scaled, payload)
    }

    /** Reads until [total] bytes arrived or the stream stops yielding data, then decodes them strictly. */
    private suspend fun QuicByteStream.readExactly(
        total: Int,
        timeout: Duration,
        expected: String,
    ): String {
        val received = ArrayList<Byte>(total)
        var chunks = 0
        // An echo may arrive split across several reads. A result that is not Data stops the loop
        // early and leaves a short string, which then fails the caller's assertEquals.
        while (received.size < total) {
            val r = read(timeout)
            if (r !is ReadResult.Data) break
            chunks++
            val b = r.value
            // Every remaining byte of the chunk is copied, so a chunk that goes past total is kept
            // whole. The buffer is freed once it has been copied.
            repeat(b.remaining()) { received.add(b.readByte()) }
            freeIfNeeded(b)
        }
        val got = received.toByteArray()
        try {
            // Strict decoding makes invalid bytes throw instead of being replaced silently, so
            // corruption is reported here rather than as a plain mismatch.
            return got.decodeToString(throwOnInvalidSequence = true)
        } catch (e: CharacterCodingException) {
            // The decode exception is kept as the cause under the detailed report.
            throw AssertionError(describeCorruption(expected, got, chunks), e)
        }
    }

    /**
     * Builds a multi-line report of an echo that did not decode as UTF-8: the sent bytes, the
     * received bytes as hex and printable text, how many reads assembled them, and the first
     * index where they differ from the payload.
     */
    private fun describeCorruption(
        payload: String,
        got: ByteArray,
        chunks: Int,
    ): String {
        val expectedBytes = payload.encodeToByteArray()
        // This is the first index where the received byte differs or runs past the payload. For
        // example, sending "ab" and getting back "aXb" gives 1. A received array that is a prefix
        // of the payload, or equal to it, gives -1.
        val firstDiff = got.indices.firstOrNull { i -> i >= expectedBytes.size || got[i] != expectedBytes[i] } ?: -1
        return listOf(
            "#401: echoed bytes are not valid UTF-8 — the peer returned bytes that were never sent.",
            "  expected : \"$payload\" (${expectedBytes.size} bytes)",
            "  expected : ${expectedBytes.toHex()}",
            "  received : ${got.toHex()} (${got.size} bytes)",
            "  printable: ${got.toPrintable()}",
            "  chunks   : $chunks read(s); first divergence at index $firstDiff",
        ).joinToString("\n")
    }

    private fun ByteArray.toHex(): String =
        joinToString(" ") {
            // Masking turns the signed byte into 0..255, so -1 becomes 255 and is printed as "ff".
            val v = it.toInt() and 0xFF
            "${HEX[v shr 4]}${HEX[v and 0xF]}"
        }

    /**
     * Bytes 0x20 to 0x7E are shown as their ASCII characters and every other byte as a dot;
     * negative bytes fall outside the range and always print as dots.
     */
    private fun ByteArray.toPrintable(): String =
        buildString(size) { for (b in this@toPrintable) append(if (b in 0x20..0x7E) b.toInt().toChar() else '.') }

    private companion object {
        private const val HEX = "0123456789abcdef"
        private const val CONCURRENT_STREAMS = 20
        private const val CONCURRENT_CONNECTIONS = 8
        /**
         * These larger counts go with the tests that have longer outer timeouts of 25 and 30
         * seconds.
         */
        private const val HIGH_CONCURRENT_STREAMS = 64
        private const val HIGH_CONCURRENT_CONNECTIONS = 24
        private const val SOAK_ROUNDS = 128
        private const val MAX_RESIDUAL_BUFFERS = 80
    }
}
