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
import java.nio.file.Files
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class QuicMigrationTest {
    private class Lines : TraceSink {
        val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())

        override fun emit(line: String) {
            lines += line
        }
    }

    @Test
    fun migratingMidStreamKeepsTheBytesInOrder() = runBlocking<Unit> {
        val serverTrace = Lines()
        val serverOptions = testOptions.copy(trace = QuicTraceCapture(serverTrace))
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = serverOptions) { server ->
            server.connections { acceptStream().echo() }
            withQuicConnection("127.0.0.1", server.port, testOptions) {
                val stream = openStream()
                stream.write(bufferOf("first half, "), 5.seconds)
                // The echo of the first half proves the path (and the spare connection ids the server sent).
                val firstEcho = (stream.read(5.seconds) as ReadResult.Data).buffer.text()
                val result = assertIs<MigrationResult.Succeeded>(migrate())
                stream.write(bufferOf("second half"), 5.seconds)
                stream.shutdownSend()
                assertEquals("first half, second half", firstEcho + stream.readToEnd())
                val newPath = "peer=QuicEndpoint(host=127.0.0.1, port=${result.localEndpoint.port})"
                assertTrue(serverTrace.lines.any { newPath in it && "active=true" in it }, "${serverTrace.lines}")
            }
        }
    }

    @Test
    fun aMigrationThatCannotHappenSaysWhy() = runBlocking<Unit> {
        val noMigration = testOptions.copy(activeMigration = false)
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = noMigration) { server ->
            val serverSide = CompletableDeferred<MigrationResult>()
            server.connections {
                serverSide.complete(migrate())
                acceptStream().echo()
            }
            withQuicConnection("127.0.0.1", server.port, testOptions.copy(migration = MigrationPolicy.Forbidden)) {
                assertEquals(MigrationResult.Unmoved.Impossible.PolicyForbids, migrate())
            }
            withQuicConnection("127.0.0.1", server.port, testOptions) {
                val stream = openStream()
                stream.write(bufferOf("x"), 5.seconds)
                stream.shutdownSend()
                stream.readToEnd()
                assertEquals(MigrationResult.Unmoved.Impossible.PeerForbids, migrate())
            }
            assertEquals(MigrationResult.Unmoved.Impossible.ServerConnection, serverSide.await())
        }
    }

    @Test
    fun automaticMigrationFollowsTheNetworkOnlyWhenAllowed() = runBlocking<Unit> {
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { server ->
            server.connections { state.first { it is QuicConnectionState.Closed } }
            for (policy in MigrationPolicy.entries) {
                val trace = Lines()
                withQuicConnection("127.0.0.1", server.port, testOptions) {
                    // The connection starts on Wi-Fi (its baseline), then the network moves to cellular.
                    val wifi = NetworkState.Routable(NetworkId.Link(NetworkKind.Wifi, 1), InternetAccess.Observed.Confirmed)
                    val monitor = networkMonitorScript(initialState = wifi) {
                        after(600.milliseconds.scaled) { state(NetworkState.Routable(NetworkId.Link(NetworkKind.Cellular, 2), InternetAccess.Observed.Confirmed)) }
                    }.play(this)
                    val options = testOptions.copy(
                        migration = policy,
                        networkMonitor = NetworkMonitorSource.Supplied(monitor),
                        trace = QuicTraceCapture(trace),
                    )
                    withQuicConnection("127.0.0.1", server.port, options) {
                        delay(1200.milliseconds.scaled)
                    }
                    monitor.close()
                }
                val migrated = trace.lines.filter { it.startsWith("migration ") }
                if (policy == MigrationPolicy.Automatic) {
                    assertEquals(1, migrated.size, "$migrated")
                    assertTrue("trigger=LinkChanged result=Succeeded" in migrated.single(), migrated.single())
                } else {
                    assertEquals(emptyList(), migrated, "$policy")
                }
            }
        }
    }

    @Test
    fun aCloseWithoutLingerStillEndsTheTraceWithTheStateAndItsError() = runBlocking<Unit> {
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { server ->
            server.connections { acceptStream() }
            val trace = Lines()
            val options = testOptions.copy(trace = QuicTraceCapture(trace), closeLinger = QuicCloseLinger.Immediate)
            withQuicConnection("127.0.0.1", server.port, options) {
                openStream().write(bufferOf("hi"), 5.seconds)
                close(QuicError.ApplicationError(5))
            }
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
                close(QuicError.ApplicationError(7))
            }
            val trace = Lines()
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
                        while (stream.read(5.seconds) !is ReadResult.End) Unit
                    }
                    assertEquals(QuicCloseReason.ByPeer(QuicError.ApplicationError(7)), failure.closeReason)
                    val attribution = assertIs<QuicCloseAttribution.Attributed>(failure.attribution)
                    assertEquals(network, attribution.network.state)
                    assertNotEquals("", attribution.identity.wire)
                }
                monitor.close()
            }
            assertTrue(trace.lines.any { it == "connection-state Established" }, "${trace.lines}")
            assertTrue(trace.lines.any { it.startsWith("path-state ") && "active=true" in it }, "${trace.lines}")
            assertTrue(trace.lines.any { it.startsWith("connection-state Closed") }, "${trace.lines}")
            assertTrue(trace.lines.any { it == "close-error ApplicationError(code=7, reason=)" }, "${trace.lines}")
            assertTrue(qlogs.listFiles()!!.single { it.name.endsWith(".sqlog") }.length() > 0)
            assertTrue("CLIENT_HANDSHAKE_TRAFFIC_SECRET" in File(qlogs, "keys.log").readText())
            qlogs.deleteRecursively()
        }
    }
}
