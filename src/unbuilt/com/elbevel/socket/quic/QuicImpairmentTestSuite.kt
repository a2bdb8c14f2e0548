/*
 * Echoes a fixed ASCII payload over QUIC through a UDP proxy whose per-datagram policy chooses to
 * forward, drop, hold, duplicate or delay each datagram. Each echo test then checks that the
 * returned text matches and that the proxy's counter for its impairment is above zero. A test runs
 * through runQuicTest, then wrapTestBody, then withImpairedServerAndClient. That helper starts a
 * server on an ephemeral port, points a new proxy at it, connects a client through the proxy and
 * hands the body a fresh bidirectional stream. The blackhole test flips a shared flag that the
 * policy reads, so the same connection switches from forwarding every datagram to dropping every
 * one.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.freeIfNeeded
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.junit.Test

/**
 * Abstract test suite that runs a QUIC echo through an impairing UDP proxy which drops,
 * reorders, duplicates, delays or blackholes datagrams, and checks that the proxy
 * actually applied the impairment.
 */
abstract class QuicImpairmentTestSuite {
    /**
     * Used only for the server; the client side is configured through impairOptions alone.
     */
    abstract fun testTlsConfig(): QuicTlsConfig

    /**
     * The proxy listens on proxyPort, relays to serverPort, applies policy to each datagram and
     * exposes the counters that the tests assert on.
     */
    abstract fun createImpairingProxy(
        serverPort: Int,
        policy: ImpairmentPolicy,
    ): ImpairingProxy

    /**
     * The same options go to both server and client, so the ALPN lists match.
     */
    private val impairOptions = QuicOptions(alpnProtocols = listOf("test"), connectTimeout = 30.seconds.scaled)

    /**
     * The default runs the body directly; subclasses can override it to wrap every test.
     */
    protected open suspend fun wrapTestBody(block: suspend () -> Unit) {
        block()
    }

    // === impaired links: the echo must still complete ===

    @Test
    fun streamSurvivesDeterministicLoss() =
        runImpaired({ _, i -> if (i % 7 == 6) ImpairAction.Drop else ImpairAction.Forward }) { proxy ->
            assertTrue(proxy.droppedCount > 0, "no datagram was dropped — impairment did not fire")
        }

    /**
     * Even indices are held until the next datagram passes, so datagram 0 goes out after datagram
     * 1, 2 after 3, and so on.
     */
    @Test
    fun streamSurvivesReordering() =
        runImpaired({ _, i -> if (i % 2 == 0) ImpairAction.HoldUntilNext else ImpairAction.Forward }) { proxy ->
            assertTrue(proxy.reorderedCount > 0, "nothing was reordered — impairment did not fire")
        }

    /**
     * Every datagram is forwarded twice, so the receiver sees each packet twice.
     */
    @Test
    fun streamSurvivesDuplication() =
        runImpaired({ _, _ -> ImpairAction.ForwardTwice }) { proxy ->
            assertTrue(proxy.duplicatedCount > 0, "nothing was duplicated — impairment did not fire")
        }

    /**
     * The delay cycles through 20, 30, 40, 50 and 60 as the index runs modulo 5; for example,
     * index 7 gets 20 + 2*10 = 40.
     */
    @Test
    fun streamSurvivesLatencyAndJitter() =
        runImpaired({ _, i -> ImpairAction.ForwardAfter(20L + (i % 5) * 10L) }) { proxy ->
            assertTrue(proxy.delayedCount > 0, "nothing was delayed — impairment did not fire")
        }

    /**
     * With BURST_START 3 and BURST_SIZE 5, indices 3 through 7 are dropped back to back, and every
     * later datagram is forwarded.
     */
    @Test
    fun streamSurvivesBurstLossThenRecovery() =
        runImpaired({ _, i -> if (i in BURST_START until BURST_START + BURST_SIZE) ImpairAction.Drop else ImpairAction.Forward }) { proxy ->
            assertTrue(proxy.droppedCount > 0, "burst was not dropped — impairment did not fire")
        }

    // === fail-fast: a dead path costs a bounded timeout, not a hang ===

    /** Path blackholed after a warmup write: a later read times out instead of hanging. */
    @Test
    fun streamStallsUnderTotalBlackhole() =
        runQuicTest {
            wrapTestBody {
                // The policy reads this flag for every datagram, so flipping it changes the
                // proxy's behaviour mid-connection.
                val blackholed = AtomicBoolean(false)
                withImpairedServerAndClient({ _, _ ->
                    if (blackholed.get()) ImpairAction.Drop else ImpairAction.Forward
                }) {
                    stream,
                    _,
                    ->
                    // The warmup write completes while the proxy still forwards everything.
                    val warmup = BufferFactory.deterministic().allocate(WARMUP.length)
                    warmup.writeString(WARMUP, Charset.UTF8)
                    warmup.resetForRead()
                    try {
                        // This write happens while datagrams still flow, so the connection is
                        // fully established before the blackhole starts.
                        stream.write(warmup, ECHO_TIMEOUT)
                    } finally {
                        warmup.freeNativeMemory()
                    }
                    // From this point the policy returns Drop for every datagram in both
                    // directions.
                    blackholed.set(true)
                    // From here on every datagram is dropped, so reading a response on a second
                    // stream has to end in a timeout.
                    val second = stream.connection.openBidirectionalStream()
                    val request = BufferFactory.deterministic().allocate(16)
                    request.writeString("x".repeat(16), Charset.UTF8)
                    request.resetForRead()
                    try {
                        second.write(request, ECHO_TIMEOUT)
                    } finally {
                        request.freeNativeMemory()
                    }
                    // The read is bounded by BLACKHOLE_TIMEOUT and must come back as Failed with
                    // StreamTimeout rather than blocking.
                    val read = second.read(BLACKHOLE_TIMEOUT)
                    assertTrue(
                        read is ReadResult.Failed && read.cause is QuicException.StreamTimeout,
                        "read did not time out under blackhole",
                    )
                    // The stalled stream is cancelled so that connection teardown does not wait on
                    // it.
                    second.cancel()
                }
            }
        }

    // === helpers ===

    private fun runImpaired(
        policy: ImpairmentPolicy,
        assertCounters: (ImpairingProxy) -> Unit,
    ) = runQuicTest {
        wrapTestBody {
            withImpairedServerAndClient(policy) { stream, proxy ->
                val response = stream.echoExact(payload())
                // payload() rebuilds the same deterministic string, so the comparison is exact.
                assertEquals(payload(), response)
                assertCounters(proxy)
            }
        }
    }

    private suspend fun withImpairedServerAndClient(
        policy: ImpairmentPolicy,
        body: suspend (QuicByteStream, ImpairingProxy) -> Unit,
    ) {
        // The launched client becomes a child of this scope, so the scope does not return before
        // the client finishes.
        coroutineScope {
            withQuicServer(
                port = 0,
                tls = testTlsConfig(),
                options = impairOptions,
            ) { server ->
                val proxy = createImpairingProxy(server.boundPort, policy)
                try {
                    // Carries the client's outcome back to this coroutine; a failure inside the
                    // body, including an assertion error, is rethrown by await.
                    val clientDone = CompletableDeferred<Unit>()
                    launch {
                        try {
                            // The client dials the proxy port instead of the server, so all of its
                            // traffic passes through the impairment policy.
                            withQuicConnection(
                                host = "127.0.0.1",
                                port = proxy.proxyPort,
                                options = impairOptions,
                                connectTimeout = 15.seconds.scaled,
                            ) { clientConn ->
                                val stream = clientConn.openBidirectionalStream()
                                body(stream, proxy)
                                stream.cancel()
                            }
                            clientDone.complete(Unit)
                        } catch (t: Throwable) {
                            // Catching Throwable makes sure await never waits forever on a
                            // deferred that was not completed.
                            clientDone.completeExceptionally(t)
                        }
                    }
                    clientDone.await()
                } finally {
                    // The proxy is closed whether the client succeeded, failed or the await threw.
                    proxy.close()
                }
            }
        }
    }

    /** Write [payload] and read back as many characters, each step bounded by [ECHO_TIMEOUT]. */
    private suspend fun QuicByteStream.echoExact(payload: String): String {
        // The payload is ASCII, so its character count equals its UTF-8 byte count.
        val out = BufferFactory.deterministic().allocate(payload.length)
        out.writeString(payload, Charset.UTF8)
        out.resetForRead()
        // On a failed write the buffer is freed before rethrowing; on success it is freed below,
        // before reading.
        try {
            write(out, ECHO_TIMEOUT)
        } catch (e: Throwable) {
            out.freeNativeMemory()
            throw e
        }
        out.freeNativeMemory()
        return readExactly(payload.length, ECHO_TIMEOUT)
    }

    private suspend fun QuicByteStream.readExactly(
        total: Int,
        timeout: Duration,
    ): String {
        val sb = StringBuilder(total)
        // The loop stops at the first result that is not Data and returns whatever has arrived, so
        // a short reply fails the caller's assertEquals.
        while (sb.length < total) {
            val r = read(timeout)
            if (r !is ReadResult.Data) break
            // Each chunk is decoded in full and its buffer released before the next read.
            sb.append(r.buffer.readString(r.buffer.remaining(), Charset.UTF8))
            r.buffer.freeIfNeeded()
        }
        return sb.toString()
    }

    private fun payload(): String = deterministicAscii(PAYLOAD_SIZE)

    companion object {
        private const val PAYLOAD_SIZE = 8192
        private const val WARMUP = "warmup"

        /** First datagram index dropped in the burst-loss scenario. */
        private const val BURST_START = 3

        /** Number of consecutive datagrams dropped in the burst (indices 3..7). */
        private const val BURST_SIZE = 5

        /** Scaled bounds for the echo's write and read, and for the read under blackhole. */
        private val ECHO_TIMEOUT = 8.seconds.scaled
        // This is half of ECHO_TIMEOUT, which limits how long the blackhole test waits for its
        // expected timeout.
        private val BLACKHOLE_TIMEOUT = 4.seconds.scaled

        private fun deterministicAscii(length: Int): String =
            buildString(length) {
                // Letters cycle A to Z by index modulo 26; for example, index 27 gives 'B'.
                for (i in 0 until length) append(('A' + (i % 26)))
            }
    }
}
