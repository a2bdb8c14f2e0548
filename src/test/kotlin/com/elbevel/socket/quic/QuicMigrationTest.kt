/*
 * Tests QUIC connection migration and the diagnostics around closing. The tests cover migration by
 * hand many times mid-stream, the reasons a migration cannot happen, and automatic migration under
 * each policy, driven by a scripted network monitor. They also cover leaving a path that goes
 * silent behind a relay that starts dropping traffic, and the trace lines, qlog file, key log and
 * close attribution a connection leaves behind. Most checks read trace lines through Lines, a
 * TraceSink that keeps everything emitted. Where a scripted monitor is needed, an outer connection
 * only provides the scope it plays in, and an inner connection configured with that monitor is the
 * one tested.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.flow.ReadResult
import com.elbevel.socket.InternetAccess
import com.elbevel.socket.NetworkState
import com.elbevel.socket.networkMonitorScript
import com.elbevel.socket.play
import com.elbevel.socket.quic.trace.QuicTraceCapture
import com.elbevel.socket.testkit.scaled
import com.elbevel.socket.quic.trace.TraceSink
import com.elbevel.socket.transport.NetworkId
import com.elbevel.socket.transport.NetworkKind
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class QuicMigrationTest {
    /**
     * Collects every emitted trace line. The list is synchronized because the test reads it while
     * the connection may still be emitting.
     */
    private class Lines : TraceSink {
        val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())

        override fun emit(line: String) {
            lines += line
        }
    }

    @Test
    fun migratingAgainAndAgainMidStreamKeepsTheBytesInOrder() = runBlocking<Unit> {
        val serverTrace = Lines()
        // Only the server is traced here, to see which client address it ends up on.
        val serverOptions = testOptions.copy(trace = QuicTraceCapture(serverTrace))
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = serverOptions) { server ->
            server.connections { acceptStream().echo() }
            withQuicConnection("127.0.0.1", server.port, testOptions) {
                val stream = openStream()
                var echoed = ""
                // Five moves in a row, each one off the path the move before opened.
                val moves = (1..5).map { i ->
                    stream.write(bufferOf("part $i, "), 5.seconds)
                    // Each echo proves the path it came back on.
                    echoed += (stream.read(5.seconds) as ReadResult.Data).buffer.text()
                    delay(200.milliseconds)
                    assertIs<MigrationResult.Succeeded>(migrate())
                }
                stream.write(bufferOf("end"), 5.seconds)
                stream.shutdownSend()
                // The parts echoed before each move plus the rest read to the end must give every
                // part in order.
                assertEquals("part 1, part 2, part 3, part 4, part 5, end", echoed + stream.readToEnd())
                // The client's local port after its last move, formatted as the server's trace
                // names a peer.
                val newPath = "peer=QuicEndpoint(host=127.0.0.1, port=${moves.last().localEndpoint.port})"
                // The server must have marked that final path active.
                assertTrue(serverTrace.lines.any { newPath in it && "active=true" in it }, "${serverTrace.lines}")
            }
        }
    }

    @Test
    fun aMigrationThatCannotHappenSaysWhy() = runBlocking<Unit> {
        // The server disables active migration for its connections.
        val noMigration = testOptions.copy(activeMigration = false)
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = noMigration) { server ->
            val serverSide = CompletableDeferred<MigrationResult>()
            server.connections {
                // A server-side connection cannot start a migration.
                serverSide.complete(migrate())
                acceptStream().echo()
            }
            withQuicConnection("127.0.0.1", server.port, testOptions.copy(migration = MigrationPolicy.Forbidden)) {
                // The local policy is checked here without the peer being involved.
                assertEquals(MigrationResult.Unmoved.Impossible.PolicyForbids, migrate())
            }
            withQuicConnection("127.0.0.1", server.port, testOptions) {
                val stream = openStream()
                stream.write(bufferOf("x"), 5.seconds)
                stream.shutdownSend()
                stream.readToEnd()
                // This client allows migration but the server does not, so the refusal comes from
                // the peer.
                assertEquals(MigrationResult.Unmoved.Impossible.PeerForbids, migrate())
            }
            assertEquals(MigrationResult.Unmoved.Impossible.ServerConnection, serverSide.await())
        }
    }

    @Test
    fun automaticMigrationFollowsTheNetworkOnlyWhenAllowed() = runBlocking<Unit> {
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { server ->
            server.connections { state.first { it is QuicConnectionState.Closed } }
            // One client run per MigrationPolicy entry, each with a fresh trace.
            for (policy in MigrationPolicy.entries) {
                val trace = Lines()
                withQuicConnection("127.0.0.1", server.port, testOptions) {
                    // The connection starts on Wi-Fi (its baseline), then the network moves to cellular and back, twice.
                    val wifi = NetworkState.Routable(NetworkId.Link(NetworkKind.Wifi, 1), InternetAccess.Observed.Confirmed)
                    val cellular = NetworkState.Routable(NetworkId.Link(NetworkKind.Cellular, 2), InternetAccess.Observed.Confirmed)
                    val monitor = networkMonitorScript(initialState = wifi) {
                        // Three link changes, all scripted to land within the 2000 scaled
                        // milliseconds the inner connection stays open.
                        after(600.milliseconds.scaled) { state(cellular) }
                        after(400.milliseconds.scaled) { state(wifi) }
                        after(400.milliseconds.scaled) { state(cellular) }
                    }.play(this)
                    val options = testOptions.copy(
                        migration = policy,
                        networkMonitor = NetworkMonitorSource.Supplied(monitor),
                        trace = QuicTraceCapture(trace),
                    )
                    withQuicConnection("127.0.0.1", server.port, options) {
                        delay(2000.milliseconds.scaled)
                    }
                    // The monitor is closed before the outer connection that gave it its scope
                    // ends.
                    monitor.close()
                }
                val migrated = trace.lines.filter { it.startsWith("migration ") }
                if (policy == MigrationPolicy.Automatic) {
                    // Under Automatic, the three link changes give three successful migrations.
                    // Every other policy gives none.
                    assertEquals(3, migrated.size, "$migrated")
                    assertTrue(migrated.all { "trigger=LinkChanged result=Succeeded" in it }, "$migrated")
                } else {
                    assertEquals(emptyList(), migrated, "$policy")
                }
            }
        }
    }

    @Test
    fun aPathThatGoesDeadUnderSteadyWritesIsLeftAndTheStreamGoesOn() = runBlocking<Unit> {
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { server ->
            server.connections { acceptStream().echo() }
            // Traffic to the server goes through the relay, so the path can be cut by blackholing
            // it.
            UdpRelay(InetSocketAddress("127.0.0.1", server.port)).use { relay ->
                val trace = Lines()
                val wifi = NetworkState.Routable(NetworkId.Link(NetworkKind.Wifi, 1), InternetAccess.Observed.Confirmed)
                withQuicConnection("127.0.0.1", server.port, testOptions) {
                    // A steady monitor gives no link changes, so the only trigger left is the path
                    // going quiet.
                    val monitor = com.elbevel.socket.NetworkMonitorScript.steady(wifi).play(this)
                    val options = testOptions.copy(
                        migration = MigrationPolicy.Automatic,
                        networkMonitor = NetworkMonitorSource.Supplied(monitor),
                        trace = QuicTraceCapture(trace),
                    )
                    withQuicConnection("127.0.0.1", relay.port, options) {
                        val stream = openStream()
                        val echoed = async { stream.readToEnd() }
                        // Forty 4-character numbered chunks, "000;" to "039;", so a lost or
                        // reordered chunk shows in the echo.
                        val sent = (0 until 40).joinToString("") { "%03d;".format(it) }
                        var cutAt: TimeMark? = null
                        sent.chunked(4).forEachIndexed { i, chunk ->
                            stream.write(bufferOf(chunk), 5.seconds)
                            // After the sixth chunk the relay drops everything, and the time of
                            // the cut is kept.
                            if (i == 5) cutAt = TimeSource.Monotonic.markNow().also { relay.blackholeAll() }
                            // On the first write after a migration line appears, checks how long
                            // leaving took, then clears cutAt so the check runs once.
                            if (trace.lines.any { it.startsWith("migration ") }) cutAt?.let {
                                // The threshold's patience bounds how long a silent peer is waited for.
                                assertTrue(it.elapsedNow() < SILENT_PATH_PATIENCE, "left after ${it.elapsedNow()}")
                                cutAt = null
                            }
                            // The 100 ms pauses keep writes flowing for at least four seconds, so
                            // traffic is still running across the dead path.
                            delay(100.milliseconds)
                        }
                        stream.shutdownSend()
                        // All 160 characters come back in order despite the cut.
                        assertEquals(sent, echoed.await())
                        val migrated = trace.lines.filter { it.startsWith("migration ") }
                        // Exactly one migration, caused by the silent path.
                        assertEquals(1, migrated.size, "$migrated")
                        assertTrue("trigger=PathStoppedAnswering result=Succeeded" in migrated.single(), migrated.single())
                    }
                    monitor.close()
                }
            }
        }
    }

    @Test
    fun aCloseWithoutLingerStillEndsTheTraceWithTheStateAndItsError() = runBlocking<Unit> {
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { server ->
            server.connections { acceptStream() }
            val trace = Lines()
            // Closes without lingering, yet the closing trace lines must still be written.
            val options = testOptions.copy(trace = QuicTraceCapture(trace), closeLinger = QuicCloseLinger.Immediate)
            withQuicConnection("127.0.0.1", server.port, options) {
                openStream().write(bufferOf("hi"), 5.seconds)
                close(QuicError.ApplicationError(5))
            }
            // The last two lines must be the Closed state and then the close error, in that order.
            assertEquals(
                listOf("connection-state Closed(reason=ByLocal(error=ApplicationError(code=5, reason=)))", "close-error ApplicationError(code=5, reason=)"),
                trace.lines.takeLast(2),
            )
        }
    }

    @Test
    fun traceAndCloseCarryTheConnectionStoryAndTheNetworkAtClose() = runBlocking<Unit> {
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { server ->
            server.connections {
                acceptStream()
                // The server closes with code 7 after the stream opens, so the client's reads end
                // in failure.
                close(QuicError.ApplicationError(7))
            }
            val trace = Lines()
            // A temporary directory holds the qlog output and the key log.
            val qlogs = Files.createTempDirectory("qlog").toFile()
            val network = NetworkState.Routable(NetworkId.Link(NetworkKind.Ethernet, 9), InternetAccess.Observed.Confirmed)
            withQuicConnection("127.0.0.1", server.port, testOptions) {
                val monitor = com.elbevel.socket.NetworkMonitorScript.steady(network).play(this)
                val capture = QuicTraceCapture(trace, qlogDirectory = qlogs, trafficSecretsFile = File(qlogs, "keys.log"))
                val options = testOptions.copy(networkMonitor = NetworkMonitorSource.Supplied(monitor), trace = capture)
                withQuicConnection("127.0.0.1", server.port, options) {
                    val stream = openStream()
                    stream.write(bufferOf("hi"), 5.seconds)
                    val failure = kotlin.test.assertFailsWith<QuicCloseException> {
                        // Reads until End is seen. The peer's close is expected to throw before
                        // that.
                        while (stream.read(5.seconds) !is ReadResult.End) Unit
                    }
                    assertEquals(QuicCloseReason.ByPeer(QuicError.ApplicationError(7)), failure.closeReason)
                    // The close attribution records the network state the monitor gave at close
                    // and a non-empty wire identity.
                    val attribution = assertIs<QuicCloseAttribution.Attributed>(failure.attribution)
                    assertEquals(network, attribution.network.state)
                    assertNotEquals("", attribution.identity.wire)
                }
                monitor.close()
            }
            // The client trace must hold the established state, an active path, a Closed state and
            // the close error.
            assertTrue(trace.lines.any { it == "connection-state Established" }, "${trace.lines}")
            assertTrue(trace.lines.any { it.startsWith("path-state ") && "active=true" in it }, "${trace.lines}")
            assertTrue(trace.lines.any { it.startsWith("connection-state Closed") }, "${trace.lines}")
            assertTrue(trace.lines.any { it == "close-error ApplicationError(code=7, reason=)" }, "${trace.lines}")
            // Exactly one non-empty .sqlog file must have been written.
            assertTrue(qlogs.listFiles()!!.single { it.name.endsWith(".sqlog") }.length() > 0)
            // The key log holds the client handshake traffic secret in the SSLKEYLOGFILE line
            // format.
            assertTrue("CLIENT_HANDSHAKE_TRAFFIC_SECRET" in File(qlogs, "keys.log").readText())
            qlogs.deleteRecursively()
        }
    }
}
