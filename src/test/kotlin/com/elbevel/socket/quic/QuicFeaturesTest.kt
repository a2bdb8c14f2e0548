/*
 * Covers the QUIC features beyond plain streams, each over loopback with a server from
 * withQuicServer and clients from withQuicConnection. Datagrams are checked with both ends enabled
 * and with either end off. Session resumption with 0-RTT is checked across two servers that share
 * ticket keys. Further tests read a minted server certificate, share one UdpSocket between a
 * server, clients and the socket's owner, and race "localhost" over IPv4 and IPv6 loopback. The
 * last test checks that withQuicMux delivers each message once and in order. ownerReads checks
 * that a shared socket goes back to plain reads afterward, and roundTrip does one write,
 * half-close and read.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.flow.DatagramReadResult
import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.socket.TransportConfig
import com.elbevel.socket.udp.UdpSocket
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class QuicFeaturesTest {
    @Test
    fun datagramsFlowBothWaysOnlyWhereBothEndsEnableThem() = runBlocking<Unit> {
        // Datagrams are enabled for both ends here.
        val withDatagrams = testOptions.copy(datagrams = true)
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = withDatagrams) { server ->
            server.connections {
                repeat(2) {
                    // Waits up to 5 seconds for each datagram. A null ends the handler early
                    // through return@connections.
                    val datagram = receiveDatagram(5.seconds) ?: return@connections
                    sendDatagram(bufferOf("echo:" + datagram.text()))
                }
                // After both echoes the handler keeps the connection until it closes.
                state.first { it is QuicConnectionState.Closed }
            }
            val echoed = withQuicConnection("127.0.0.1", server.port, withDatagrams) {
                // maxDatagramSize is read only after the handshake, once both ends have settled
                // whether datagrams are on.
                state.first { it is QuicConnectionState.Established }
                assertIs<MaxDatagramSize.Writable>(maxDatagramSize)
                // An empty DATAGRAM is one too.
                listOf("", "ping").map { text ->
                    sendDatagram(bufferOf(text))
                    // Each send waits for its echo before the next, so the results are in send
                    // order.
                    receiveDatagram(5.seconds)?.text()
                }
            }
            assertEquals(listOf("echo:", "echo:ping"), echoed)
        }
        // Switched off at either end, there are none.
        for ((serverOptions, clientOptions) in listOf(testOptions to withDatagrams, withDatagrams to testOptions)) {
            withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = serverOptions) { server ->
                server.connections { state.first { it is QuicConnectionState.Closed } }
                withQuicConnection("127.0.0.1", server.port, clientOptions) {
                    assertEquals(MaxDatagramSize.NotNegotiated, maxDatagramSize)
                    // With datagrams not negotiated, sending throws rather than dropping the
                    // datagram.
                    assertFailsWith<IllegalStateException> { sendDatagram(bufferOf("ping")) }
                }
            }
        }
    }

    @Test
    fun aSecondConnectionResumesWithTheFirstOnesTicketOnAServerSharingItsKeys() = runBlocking<Unit> {
        // Both servers get the same key material. resetForRead readies the buffer for reading from
        // the start after the write.
        val keys = QuicSessionTicketKeys.Shared(BufferFactory.Default.allocate(QuicSessionTicketKeys.Shared.KEY_BYTES).apply {
            writeBytes(ByteArray(QuicSessionTicketKeys.Shared.KEY_BYTES) { it.toByte() }, 0, QuicSessionTicketKeys.Shared.KEY_BYTES)
            resetForRead()
        })
        // Early data and the shared ticket keys are used by both servers and by the client.
        val early = testOptions.copy(earlyData = true, sessionTicketKeys = keys)
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = early) { first ->
            withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = early) { second ->
                val serverSaw = CompletableDeferred<QuicResumptionOutcome>()
                first.connections { acceptStream().echo() }
                second.connections {
                    // Records the resumption outcome the second server saw when the connection was
                    // handed over.
                    serverSaw.complete(resumption)
                    acceptStream().echo()
                }
                // The first connection has no ticket, so it does a full handshake. Its block
                // returns the ticket the first server issued.
                val ticket = withQuicConnection("127.0.0.1", first.port, early) {
                    assertEquals(QuicResumptionOutcome.FullHandshake(QuicFullHandshakeReason.NoTicket), resumption)
                    assertEquals("first", roundTrip("first"))
                    // assertIs returns the value already cast, so .ticket is the block's result.
                    assertIs<QuicSessionTicketState.Issued>(sessionTicket).ticket
                }
                // Dials the second server with the ticket from the first, so resumption rests only
                // on the shared keys.
                withQuicConnection("127.0.0.1", second.port, early.copy(sessionTicket = ticket)) {
                    // Written before the handshake completes, so it goes out as 0-RTT early data.
                    assertEquals("early", roundTrip("early"))
                    // The server knows it took the early data; the client cannot learn it from quiche.
                    assertEquals(QuicResumptionOutcome.Resumed(QuicEarlyDataOutcome.Unconfirmed), resumption)
                }
                // The server side reports the early data as Accepted, while the client side above
                // reported it as Unconfirmed.
                assertEquals(QuicResumptionOutcome.Resumed(QuicEarlyDataOutcome.Accepted), serverSaw.await())
            }
        }
    }

    @Test
    fun aServerWithAMintedCertificateIsReadByTheClient() = runBlocking<Unit> {
        // The test depends on peer certificate support being available, and assertIs fails
        // otherwise.
        val support = assertIs<PeerCertificateSupport.Available>(peerCertificates)
        // The certificate is minted for both the name and the IPv4 loopback address the client
        // dials.
        val minted = support.mint(listOf("localhost", "127.0.0.1"))
        withQuicServer(host = "127.0.0.1", certificate = minted, quicOptions = testOptions) { server ->
            server.connections { state.first { it is QuicConnectionState.Closed } }
            // peerCertificate may be null, hence the safe calls and the !! before parsing.
            val seen = withQuicConnection("127.0.0.1", server.port, testOptions) { peerCertificate() }
            assertContentEquals(minted.der, seen?.der)
            assertContentEquals(minted.leafHash, seen?.leafHash)
            // Parses the DER as X.509 and checks the subject name.
            assertEquals("CN=localhost", support.x509(seen!!).subjectX500Principal.name)
        }
    }

    @Test
    fun aServerAndAClientShareOneUdpSocket() = runBlocking<Unit> {
        // One socket is used here both to serve and to dial.
        val shared = UdpSocket.bind("127.0.0.1")
        try {
            // The server takes over the existing socket instead of binding a port of its own.
            withQuicServer(QuicPortBinding.Shared(shared), testTls, testOptions) { onShared ->
                onShared.connections { acceptStream().echo() }
                withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { elsewhere ->
                    elsewhere.connections { acceptStream().echo() }
                    // This client's packets leave from the shared socket while the server on that
                    // socket keeps serving.
                    val viaShared = withQuicConnection("127.0.0.1", elsewhere.port, testOptions, binding = QuicClientBinding.Shared(shared)) {
                        roundTrip("from the shared socket")
                    }
                    // An ordinary client dialing the shared socket's port reaches the onShared
                    // server.
                    val toShared = withQuicConnection("127.0.0.1", shared.localAddress.port, testOptions) { roundTrip("to the shared socket") }
                    assertEquals("from the shared socket" to "to the shared socket", viaShared to toShared)
                }
            }
            // After both server scopes end, a plain datagram to the socket must reach the owner's
            // own receive.
            assertEquals("the owner's again", ownerReads(shared, "the owner's again"))
        } finally {
            shared.close()
        }
    }

    @Test
    fun clientsRidingAnUnservedSocketDialItsFamilyAndLeaveItToItsOwner() = runBlocking<Unit> {
        // Nothing serves on this socket; it only carries the clients.
        val shared = UdpSocket.bind("127.0.0.1")
        try {
            // No host is given, and the clients dial by name.
            withQuicServer(tlsConfig = testTls, quicOptions = testOptions) { server ->
                server.connections { acceptStream().echo() }
                // Both at once to the same server, each ending without a datagram to wake it.
                val replies = withTimeout(5.seconds) {
                    (1..2).map { i ->
                        async { withQuicConnection("localhost", server.port, testOptions, binding = QuicClientBinding.Shared(shared)) { roundTrip("client $i") } }
                    }.awaitAll()
                }
                // The replies come back in launch order because awaitAll keeps the order of the
                // list.
                assertEquals(listOf("client 1", "client 2"), replies)
            }
            assertEquals("the owner's again", ownerReads(shared, "the owner's again"))
        } finally {
            shared.close()
        }
    }

    /** Sends [text] to [socket] from another socket, and returns what [socket]'s owner reads. */
    private suspend fun ownerReads(socket: UdpSocket, text: String): String {
        // Sends from a separate socket so that the datagram arrives as outside traffic.
        val other = UdpSocket.bind("127.0.0.1")
        try {
            other.send(bufferOf(text), SocketAddress("127.0.0.1", socket.localAddress.port))
            // Must be a Received result within 3 seconds. Its payload text is returned.
            return assertIs<DatagramReadResult.Received>(withTimeout(3.seconds) { socket.receive() }).datagram.payload.text()
        } finally {
            other.close()
        }
    }

    @Test
    fun localhostIsRacedOverBothLoopbacks() = runBlocking<Unit> {
        withQuicServer(tlsConfig = testTls, quicOptions = testOptions) { server ->
            server.connections { acceptStream().echo() }
            // This overload passes the scope and a record of the address race, and the block
            // returns the race.
            val race = withQuicConnection(QuicPeer.Named("localhost", server.port), testOptions) { scope, race ->
                assertEquals("raced", scope.roundTrip("raced"))
                race
            }
            val raced = assertIs<QuicCandidateRace.Raced>(race)
            // Losers plus winner must cover exactly the IPv6 and IPv4 loopback addresses.
            assertEquals(setOf("0:0:0:0:0:0:0:1", "127.0.0.1"), (raced.lost.map { it.endpoint } + raced.winner).map { it.host }.toSet())
        }
    }

    @Test
    fun withQuicMuxDeliversEachMessageOnceInOrderHoweverLateTheCollector() = runBlocking<Unit> {
        // A hundred numbered messages, so any loss, duplicate or reordering changes the list.
        val sent = (1..100).map { "message $it" }
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { server ->
            val received = CompletableDeferred<Pair<List<String>, String?>>()
            server.connections {
                // A fresh Job replaces the handler's in this context, so scope.cancel() stops only
                // the mux's work.
                val scope = CoroutineScope(coroutineContext + Job())
                val mux = QuicStreamMux(this, TextCodec, TransportConfig(), scope, 8, com.elbevel.socket.transport.OverflowPolicy.Suspend)
                // The collector starts after every message has arrived.
                delay(500.milliseconds)
                // Takes exactly as many messages as were sent. A further first() must then time
                // out with null, showing no message comes twice.
                val all = mux.received.take(sent.size).toList()
                received.complete(all to withTimeoutOrNull(300.milliseconds) { mux.received.first() })
                scope.cancel()
            }
            // The client side sends every message through withQuicMux, one by one.
            withQuicMux("127.0.0.1", server.port, testOptions, TextCodec) { mux ->
                sent.forEach { mux.send(it) }
            }
            // Expects the full list in order and nothing after it.
            assertEquals(sent to null, withTimeout(5.seconds) { received.await() })
        }
    }

    /**
     * Encodes a string as its buffer and decodes a buffer back to its text.
     */
    private object TextCodec : Codec<String> {
        override fun encode(value: String): ReadBuffer = bufferOf(value)

        override fun decode(buffer: ReadBuffer): String = buffer.text()
    }

    /**
     * Opens a fresh stream, writes the text, half-closes and reads the echo to the end.
     */
    private suspend fun QuicScope.roundTrip(text: String): String {
        val stream = openStream()
        stream.write(bufferOf(text), 5.seconds)
        stream.shutdownSend()
        return stream.readToEnd()
    }
}
