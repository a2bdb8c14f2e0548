package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic
import com.elbevel.buffer.freeIfNeeded
import com.elbevel.buffer.flow.ReadResult
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.junit.Test

/**
 * Idle timeout and keep-alive behaviour of QUIC connections: a silent connection is reaped by its
 * idle timeout, a keep-alive shorter than the idle timeout keeps it alive, and a stalled
 * establishment fails within the caller's bound.
 *
 * The bounds are scaled so a slow environment keeps the same ratios.
 */
abstract class QuicIdleTimeoutTestSuite {
    private companion object {
        private val IDLE_TIMEOUT = 2.seconds.scaled
        private val READ_TIMEOUT = 10.seconds.scaled
        /**
         * Longer than READ_TIMEOUT, so the stalled-handshake tests end through the connect bound
         * or the caller's timeout, never the idle timeout.
         */
        private val STALLED_HANDSHAKE_IDLE = 30.seconds.scaled
        private val KEEPALIVE_IDLE = 6.seconds.scaled
        private val KEEPALIVE_INTERVAL = 1.seconds.scaled
        private val KEEPALIVE_IDLE_WAIT = 9.seconds.scaled
        private val MANY_WINDOWS_IDLE_TIMEOUT = 2.seconds.scaled
        private val MANY_WINDOWS_KEEPALIVE_INTERVAL = 500.milliseconds.scaled
        private val MANY_WINDOWS_IDLE_WAIT = 9.seconds.scaled
        private val STREAM_SILENCE_IDLE_TIMEOUT = 2.seconds.scaled
        private val STREAM_SILENCE_KEEPALIVE_INTERVAL = 500.milliseconds.scaled
        /**
         * Unscaled, unlike its neighbours; call sites scale the sums that include it, but the
         * server's raw delay in writeTwiceWithLongGap does not.
         */
        private val STREAM_SILENCE_WAIT = 18.seconds
    }

    abstract fun testTlsConfig(): QuicTlsConfig

    /** Runs a test body; subclasses may wrap it with platform-specific setup. */
    protected open suspend fun wrapTestBody(block: suspend () -> Unit) {
        block()
    }

    private fun options(idleTimeout: Duration) =
        QuicOptions(alpn = listOf("test"), idleTimeout = idleTimeout)

    @Test
    fun idleConnectionTimesOutWithCleanEnd() =
        runQuicTest(50.seconds) {
            wrapTestBody {
                val server = QuicServer.bind(QuicServerConfig(options = options(IDLE_TIMEOUT), tls = testTlsConfig()))
                // Hold the stream open without writing, so only the idle timeout can end it.
                val serverJob =
                    launch {
                        server.connections {
                            acceptStream()
                            // The server holds the stream open for the full READ_TIMEOUT, so the
                            // client's read can end early only through the 2s idle timeout.
                            delay(READ_TIMEOUT)
                        }
                    }
                try {
                    val connection =
                        socketFactory.connectQuic(
                            host = "127.0.0.1",
                            port = server.port,
                            config = QuicConnectionConfig(tls = testTlsConfig(), options = options(IDLE_TIMEOUT)),
                        )
                    val stream = connection.openStream()
                    stream.writeString("hi")
                    // The idle close ends the silent stream instead of delivering data.
                    assertTrue(stream.read(READ_TIMEOUT) !is ReadResult.Data)
                } finally {
                    // Cancelling in finally means a failed assertion still stops the server's
                    // accept loop before the test scope completes.
                    serverJob.cancelAndJoin()
                }
            }
        }

    /**
     * A keep-alive shorter than the idle timeout keeps an otherwise-silent connection alive past
     * several idle timeouts.
     */
    @Test
    fun activityKeepsConnectionAlivePastIdleTimeout() =
        runQuicTest(50.seconds) {
            wrapTestBody {
                val server = QuicServer.bind(QuicServerConfig(options = options(KEEPALIVE_IDLE), tls = testTlsConfig()))
                val serverJob = launch { server.echoEveryStream() }
                try {
                    val cfg =
                        QuicConnectionConfig(
                            tls = testTlsConfig(),
                            options = options(KEEPALIVE_IDLE),
                            keepAliveInterval = KEEPALIVE_INTERVAL,
                        )
                    val connection = socketFactory.connectQuic("127.0.0.1", server.port, cfg)
                    // Silent on the application-data plane; only the keep-alive prevents the idle close.
                    delay(KEEPALIVE_IDLE_WAIT)
                    val stream = connection.openStream()
                    assertEquals("hi", stream.echoOnce("hi"))
                } finally {
                    serverJob.cancelAndJoin()
                }
            }
        }

    /**
     * A keep-alive interval well below the idle timeout keeps the connection alive across many
     * idle timeout windows.
     */
    @Test
    fun keepAliveSurvivesManyIdleTimeoutWindows() =
        runQuicTest(40.seconds) {
            wrapTestBody {
                val server =
                    QuicServer.bind(
                        QuicServerConfig(options = options(MANY_WINDOWS_IDLE_TIMEOUT), tls = testTlsConfig()),
                    )
                val serverJob = launch { server.echoEveryStream() }
                try {
                    val cfg =
                        QuicConnectionConfig(
                            tls = testTlsConfig(),
                            options = options(MANY_WINDOWS_IDLE_TIMEOUT),
                            keepAliveInterval = MANY_WINDOWS_KEEPALIVE_INTERVAL,
                        )
                    val connection = socketFactory.connectQuic("127.0.0.1", server.port, cfg)
                    val stream = connection.openStream()
                    assertEquals("ping", stream.echoOnce("ping"))
                    // The wait spans about four idle timeouts (9s against 2s); pings every 500ms
                    // are the only traffic during that time.
                    delay(MANY_WINDOWS_IDLE_WAIT)
                    assertEquals("pong", stream.echoOnce("pong"))
                } finally {
                    serverJob.cancelAndJoin()
                }
            }
        }

    /**
     * The server writes once and then stays silent while keeping the connection alive; a read with
     * the default deadline must time out rather than wait for the peer.
     */
    @Test
    fun oneSidedStreamSilenceStarvesTheDefaultReadPolicy() =
        runQuicTest(45.seconds) {
            wrapTestBody {
                val server =
                    QuicServer.bind(
                        QuicServerConfig(options = options(STREAM_SILENCE_IDLE_TIMEOUT), tls = testTlsConfig()),
                    )
                val serverJob = launch { server.writeOnceThenGoSilent() }
                try {
                    val connection =
                        socketFactory.connectQuic(
                            host = "127.0.0.1",
                            port = server.port,
                            config = QuicConnectionConfig(
                                tls = testTlsConfig(),
                                options = options(STREAM_SILENCE_IDLE_TIMEOUT),
                                keepAliveInterval = STREAM_SILENCE_KEEPALIVE_INTERVAL,
                            ),
                        )
                    val stream = connection.openStream()
                    assertEquals("hi", stream.echoOnce("hi"))
                    // READ_TIMEOUT is shorter than the server's silence, and the keep-alive stops
                    // the idle timeout from closing the stream first, so the read must throw on
                    // its own deadline.
                    assertFails { stream.read(READ_TIMEOUT) }
                } finally {
                    serverJob.cancelAndJoin()
                }
            }
        }

    /**
     * The server writes, stays silent for longer than the default read deadline, then writes again;
     * the keep-alive keeps the connection and stream usable across the gap.
     */
    @Test
    fun persistentStreamsSurviveOneSidedSilenceBeyondTheDefaultReadDeadline() =
        runQuicTest(45.seconds) {
            wrapTestBody {
                val server =
                    QuicServer.bind(
                        QuicServerConfig(options = options(STREAM_SILENCE_IDLE_TIMEOUT), tls = testTlsConfig()),
                    )
                val serverJob = launch { server.writeTwiceWithLongGap() }
                try {
                    val connection =
                        socketFactory.connectQuic(
                            host = "127.0.0.1",
                            port = server.port,
                            config = QuicConnectionConfig(
                                tls = testTlsConfig(),
                                options = options(STREAM_SILENCE_IDLE_TIMEOUT),
                                keepAliveInterval = STREAM_SILENCE_KEEPALIVE_INTERVAL,
                            ),
                        )
                    val stream = connection.openStream()
                    assertEquals("hi", stream.echoOnce("hi"))
                    // The deadline must exceed the server's STREAM_SILENCE_WAIT gap; with an
                    // unscaled 18s gap plus a scaled 10s timeout, it waits at least 28s, so only a
                    // dead connection makes it fail.
                    val result = stream.read((STREAM_SILENCE_WAIT + READ_TIMEOUT).scaled)
                    assertIs<ReadResult.Data>(result)
                    assertEquals("bye", result.buffer.readString(result.buffer.remaining(), Charset.UTF8))
                    result.buffer.freeIfNeeded()
                } finally {
                    serverJob.cancelAndJoin()
                }
            }
        }

    /**
     * A connect whose establishment stalls past the caller's bound fails with a typed connection
     * failure instead of the caller's cancellation.
     */
    @Test
    fun aHandshakeStalledPastTheCallersBoundFailsTypedNotAsTheCallersCancellation() =
        runQuicTest {
            wrapTestBody {
                // coroutineScope makes the launched server a child of this block, so cancelAndJoin
                // and structured completion both cover it.
                coroutineScope {
                    val server =
                        QuicServer.bind(
                            QuicServerConfig(options = options(STALLED_HANDSHAKE_IDLE), tls = testTlsConfig()),
                        )
                    // Accepts the connection and then does nothing with it, so establishment
                    // stalls from the client's side.
                    val serverJob = launch { server.connections { delay(60.seconds.scaled) } }
                    try {
                        // The caller's bound is READ_TIMEOUT, and the connect must fail inside it;
                        // if connect ran past the bound, the outer TimeoutCancellationException
                        // would surface instead of the asserted type.
                        withTimeout(READ_TIMEOUT) {
                            val caught =
                                assertFails {
                                    socketFactory.connectQuic(
                                        host = "127.0.0.1",
                                        port = server.port,
                                        config = QuicConnectionConfig(
                                            tls = testTlsConfig(),
                                            options = options(STALLED_HANDSHAKE_IDLE),
                                        ),
                                    )
                                }
                            // The type check runs inside withTimeout; a
                            // TimeoutCancellationException thrown by connect itself would fail
                            // this check.
                            assertIs<QuicConnectionFailedException>(caught)
                        }
                    } finally {
                        serverJob.cancelAndJoin()
                    }
                }
            }
        }

    /**
     * When the caller's shorter [withTimeout] fires during establishment, the caller sees its own
     * [TimeoutCancellationException].
     */
    @Test
    fun aParentDeadlineFiringDuringEstablishmentStaysTheParentsCancellation() =
        runQuicTest {
            wrapTestBody {
                coroutineScope {
                    val server =
                        QuicServer.bind(
                            QuicServerConfig(options = options(STALLED_HANDSHAKE_IDLE), tls = testTlsConfig()),
                        )
                    val serverJob = launch { server.connections { delay(60.seconds.scaled) } }
                    try {
                        // The cancellation must reach the caller as its own timeout exception, not
                        // wrapped or replaced by a connection failure.
                        assertFailsWith<TimeoutCancellationException> {
                            // Deliberately unscaled and well below STALLED_HANDSHAKE_IDLE, so the
                            // caller's deadline fires first while establishment is still stalled.
                            withTimeout(2.seconds) {
                                socketFactory.connectQuic(
                                    host = "127.0.0.1",
                                    port = server.port,
                                    config =
                                        QuicConnectionConfig(
                                            tls = testTlsConfig(),
                                            options = options(STALLED_HANDSHAKE_IDLE),
                                        ),
                                )
                            }
                        }
                    } finally {
                        serverJob.cancelAndJoin()
                    }
                }
            }
        }

    /** Writes "hi" on the first accepted stream, then stays silent before closing it. */
    private suspend fun QuicServer.writeOnceThenGoSilent() {
        connections {
            val stream = acceptStream()
            writeString(stream, "hi")
            // Stays silent 10 seconds longer than STREAM_SILENCE_WAIT (before scaling), so the
            // client's READ_TIMEOUT read expires before any close or data can reach it.
            delay((STREAM_SILENCE_WAIT + 10.seconds).scaled)
            stream.close()
        }
    }

    /** Writes "hi", stays silent for [STREAM_SILENCE_WAIT], writes "bye" and closes the stream. */
    private suspend fun QuicServer.writeTwiceWithLongGap() {
        connections {
            val stream = acceptStream()
            writeString(stream, "hi")
            delay(STREAM_SILENCE_WAIT)
            writeString(stream, "bye")
            stream.close()
        }
    }

    /** Echoes back everything received on every accepted stream. */
    private suspend fun QuicServer.echoEveryStream() {
        connections {
            while (true) {
                val stream = acceptStream()
                while (true) {
                    // The read deadline outlasts the longest server-side silence used in these
                    // tests, so a quiet client ends the echo loop only by closing or failing, not
                    // by a short timeout.
                    val result = stream.read((STREAM_SILENCE_WAIT + READ_TIMEOUT).scaled)
                    // A non-data result (end of stream or similar) ends this stream; the outer
                    // loop then waits for the next one.
                    if (result !is ReadResult.Data) break
                    stream.write(result.buffer, READ_TIMEOUT)
                    // Freed only after write() returns, because the same buffer is the one being
                    // echoed back.
                    result.buffer.freeIfNeeded()
                }
                stream.close()
            }
        }
    }

    private suspend fun writeString(stream: QuicByteStream, payload: String) = stream.writeString(payload)

    private suspend fun QuicByteStream.writeString(payload: String) {
        // Allocates payload.length bytes, which fits only while every character encodes as one
        // UTF-8 byte; all payloads here ("hi", "bye", "ping", "pong") are ASCII.
        val out = BufferFactory.deterministic().allocate(payload.length)
        out.writeString(payload, Charset.UTF8)
        // Switches the buffer from writing to reading so write() sends the bytes just written,
        // starting at position zero.
        out.resetForRead()
        try {
            write(out, 5.seconds.scaled)
        } finally {
            // Freed in finally so a failed or timed-out write still releases the allocation.
            out.freeNativeMemory()
        }
    }

    /** Writes [payload] and returns the text of the next read, or "no_data" if none arrived. */
    private suspend fun QuicByteStream.echoOnce(payload: String): String {
        writeString(payload)
        val resp = read(5.seconds.scaled)
        // Returns a marker string instead of throwing, so assertEquals reports what happened when
        // no data arrived.
        return if (resp is ReadResult.Data) {
            val text = resp.buffer.readString(resp.buffer.remaining(), Charset.UTF8)
            resp.buffer.freeIfNeeded()
            text
        } else {
            "no_data"
        }
    }
}
