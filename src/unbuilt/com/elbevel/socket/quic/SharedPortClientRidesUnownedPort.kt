package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.deterministic
import com.elbevel.buffer.flow.ConnectedDatagramChannel
import com.elbevel.socket.udp.MultiplexedProtocol
import com.elbevel.socket.udp.UdpSocket
import com.elbevel.socket.udp.demultiplex
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

/**
 * Stands up a real QUIC server and a demultiplexed client socket, dials the server
 * over the socket's shared QUIC branch (`QuicClientBinding.Shared`), and checks that
 * the handshake and a round trip complete. It then sends a probe datagram to the
 * client's port and checks that the demultiplexer still hands it to the port's owner
 * as STUN while QUIC is riding the same port.
 */
internal suspend fun CoroutineScope.sharedPortClientRidesUnownedPort(suite: QuicServerTestSuite) {
    val options = QuicOptions(alpn = listOf("client-shared"), handshakeTimeout = 10.seconds, verifyPeer = false)

    val serverUp = CompletableDeferred<Int>()
    val server =
        launch { suite.sharedPortServer(options, serverUp) }
    // Blocks until the server has bound its port; dialing earlier would target a port that is not
    // yet known or listening.
    val serverPort = serverUp.await()
    val client = UdpSocket.bind("127.0.0.1")
    // QUIC and the owner share this one socket; the demultiplexer sorts each incoming datagram by
    // protocol and routes it to the matching branch.
    val demux = client.demultiplex(this)
    // Protocols of the datagrams the demultiplexer hands to the port's owner.
    val seen = Channel<MultiplexedProtocol>(Channel.UNLIMITED)
    val media =
        launch { sharedPortMedia(demux, seen) }
    try {
        val clientOptions = QuicOptions(alpn = listOf("client-shared"), handshakeTimeout = 10.seconds, verifyPeer = false)
        val reply =
            withQuicConnection(
                "127.0.0.1",
                serverPort,
                clientOptions,
                timeout = 10.seconds,
                client = QuicClientBinding.Shared(demux.quic),
            ) {
                sharedPortReply()
            }
        assertEquals(
            "quic:ping",
            reply,
            "the handshake and round trip completed over the shared branch",
        )
        // Send an all-zero probe to the client's port; the demultiplexer must
        // still deliver it to the owner as STUN.
        val clientPort = demux.localAddress.port
        // A separate socket, so the probe reaches the client's port from outside, the way a peer's
        // datagram would.
        val prober: ConnectedDatagramChannel = UdpSocket.connect("127.0.0.1", clientPort, "127.0.0.1")
        try {
            val probe = BufferFactory.deterministic().allocate(8)
            probe.writeByte(0)
            // Eight zero bytes in all; the assertion below expects the demultiplexer to classify
            // this datagram as STUN rather than QUIC.
            repeat(7) { probe.writeByte(0) }
            probe.resetForRead()
            prober.send(probe)
            val arrived =
                withTimeout(5.seconds.scaled) {
                    seen.receive()
                }
            assertEquals(
                MultiplexedProtocol.Stun,
                arrived,
                "the client's port still serves its owner while QUIC is on it",
            )
        } finally {
            prober.close()
        }
    } finally {
        // Cancels the server and media jobs before closing the demultiplexer, so no launched job
        // outlives the test scope.
        server.cancel()
        media.cancel()
        demux.close()
    }
}
