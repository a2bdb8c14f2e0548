/*
 * Runs QUIC connections end to end over loopback. Each test starts a server with withQuicServer,
 * gives server.connections a handler that runs per accepted connection, dials it with
 * withQuicConnection, and checks the replies or how the connection ended. Together the tests cover
 * echo on a half-closed stream, many streams over many connections at once, and an application
 * close seen by the peer. They also cover a closing server reaching all its clients, a handshake
 * timeout against a port that never answers, and the idle timeout.
 */
package com.elbevel.socket.quic

import com.elbevel.socket.udp.UdpSocket
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class QuicEngineTest {
    @Test
    fun echoOnOneStreamAfterHalfClose() = runBlocking<Unit> {
        // The handler echoes only the first stream each connection opens.
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { server ->
            server.connections { acceptStream().echo() }
            val reply = withQuicConnection("127.0.0.1", server.port, testOptions) {
                val stream = openStream()
                stream.write(bufferOf("hello"), 5.seconds)
                // Half-closing marks the end of what was sent, and readToEnd then reads until the
                // stream ends. Without it, the echo side is left with a stream that is still open.
                stream.shutdownSend()
                stream.readToEnd()
            }
            assertEquals("hello", reply)
        }
    }

    @Test
    fun severalStreamsOnSeveralConnectionsAtOnce() = runBlocking<Unit> {
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { server ->
            server.connections {
                // Accepts streams without end and launches one echo per stream, so all four
                // streams of a connection are served at once. The loop stops only when the handler
                // is cancelled.
                while (true) {
                    val stream = acceptStream()
                    launch { stream.echo() }
                }
            }
            // Three connections each open four streams, twelve in all. Each payload names its
            // connection and stream, for example "c2-s3", so the list-of-lists comparison also
            // catches a reply that came back on the wrong stream.
            val replies = (1..3).map { c ->
                async {
                    withQuicConnection("127.0.0.1", server.port, testOptions) {
                        (1..4).map { s ->
                            async {
                                val stream = openStream()
                                stream.write(bufferOf("c$c-s$s"), 5.seconds)
                                stream.shutdownSend()
                                stream.readToEnd()
                            }
                        }.awaitAll()
                    }
                }
            }.awaitAll()
            assertEquals((1..3).map { c -> (1..4).map { s -> "c$c-s$s" } }, replies)
        }
    }

    @Test
    fun closeWithAnApplicationErrorIsSeenByThePeer() = runBlocking<Unit> {
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { server ->
            val seen = CompletableDeferred<QuicConnectionState>()
            server.connections {
                // Waiting for a stream first means the handler starts watching for the close only
                // once the client has opened one.
                acceptStream()
                seen.complete(state.first { it is QuicConnectionState.Closed })
            }
            withQuicConnection("127.0.0.1", server.port, testOptions) {
                openStream().write(bufferOf("bye"), 5.seconds)
                // The server should see this same code 42 and reason "done", reported as ByPeer.
                close(QuicError.ApplicationError(42, "done"))
            }
            assertEquals(
                QuicConnectionState.Closed(QuicCloseReason.ByPeer(QuicError.ApplicationError(42, "done"))),
                seen.await(),
            )
        }
    }

    @Test
    fun aClosingServerTellsEachOfItsClients() = runBlocking<Unit> {
        val seen = Collections.synchronizedList(mutableListOf<QuicConnectionState?>())
        val clients = mutableListOf<Job>()
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { server ->
            server.connections { awaitCancellation() }
            // Eight clients each complete their own deferred once connected. The server block
            // waits for all eight before returning, so the server closes while every client is
            // still inside its connection.
            val connected = List(8) { CompletableDeferred<Unit>() }
            connected.forEach { ready ->
                clients += launch {
                    withQuicConnection("127.0.0.1", server.port, testOptions) {
                        ready.complete(Unit)
                        // Well inside the idle timeout: the server's close, not silence, ends it.
                        seen += withTimeoutOrNull(2.seconds) { state.first { it is QuicConnectionState.Closed } }
                    }
                }
            }
            connected.awaitAll()
        }
        // A client that saw no Closed state within 2 seconds adds null, which breaks the
        // comparison with eight Graceful closes.
        clients.joinAll()
        assertEquals(List(8) { QuicConnectionState.Closed(QuicCloseReason.Graceful) }, seen)
    }

    @Test
    fun handshakeAgainstASilentPortTimesOut() = runBlocking<Unit> {
        // A bound socket that never reads or replies, so the client's handshake gets no answer.
        val silent = UdpSocket.bind("127.0.0.1")
        try {
            val failure = assertFailsWith<QuicCloseException> {
                withQuicConnection("127.0.0.1", silent.localAddress.port, testOptions, timeout = 500.milliseconds) {}
            }
            // The close reason carries the same 500 ms the caller passed as the timeout.
            assertEquals(QuicCloseReason.ByLocal(QuicError.HandshakeTimeout(500.milliseconds)), failure.closeReason)
        } finally {
            silent.close()
        }
    }

    @Test
    fun anIdleConnectionEndsAtItsIdleTimeout() = runBlocking<Unit> {
        // Both ends use the 300 ms idle timeout.
        val idle = testOptions.copy(idleTimeout = 300.milliseconds)
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = idle) { server ->
            server.connections { state.first { it is QuicConnectionState.Closed } }
            withQuicConnection("127.0.0.1", server.port, idle) {
                val started = TimeSource.Monotonic.markNow()
                val closed = state.first { it is QuicConnectionState.Closed }
                assertEquals(QuicConnectionState.Closed(QuicCloseReason.ByLocal(QuicError.IdleTimeout)), closed)
                // 250 ms rather than 300 ms leaves a 50 ms margin while still showing that the
                // close did not come early.
                assert(started.elapsedNow() >= 250.milliseconds) { "closed after ${started.elapsedNow()}" }
                // Once the connection has closed, opening a stream fails with the local close
                // reason.
                val failure = assertFailsWith<QuicCloseException> { openStream() }
                assertIs<QuicCloseReason.ByLocal>(failure.closeReason)
            }
        }
    }
}
