package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic
import com.elbevel.buffer.flow.DatagramReadResult
import com.elbevel.buffer.freeIfNeeded
import com.elbevel.socket.udp.MultiplexedProtocol
import com.elbevel.socket.udp.UdpSocket
import com.elbevel.socket.udp.demultiplex
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * QUIC and another protocol share one port.
 *
 * A QUIC server and a non-QUIC handler sit behind one demultiplexed UDP socket. A probe whose
 * first byte is zero must be routed to the non-QUIC branch (seen as STUN) and answered there,
 * while a QUIC round trip on the same port still completes.
 */
suspend fun QuicServerTestSuite.sharedPort_quicAndANonQuicProtocolCoexist(testScope: CoroutineScope) {
    val socket = UdpSocket.bind("127.0.0.1")
    val mux = socket.demultiplex(testScope)
    val port = mux.localAddress.port
    // Unlimited capacity so the media branch never suspends when reporting a protocol, even if the
    // test has not yet called receive().
    val seen = Channel<MultiplexedProtocol>(capacity = Channel.UNLIMITED)
    val media = testScope.launch { media(mux, seen) }
    val serverOptions =
        QuicOptions(
            alpn = listOf("shared-port"),
            idleTimeout = 10.seconds,
            enableRetry = false,
        )
    val listening = CompletableDeferred<Unit>()
    val server =
        testScope.launch {
            serve(mux, serverOptions) { listening.complete(Unit) }
        }
    // Wait until serve() signals it is listening; a probe or QUIC packet sent earlier could reach
    // the port before the server is ready to handle it.
    listening.await()
    try {
        val prober = UdpSocket.connect("127.0.0.1", port, "127.0.0.1")
        try {
            // Eight zero bytes: the leading byte routes the datagram away from the QUIC branch.
            val probe = BufferFactory.deterministic().allocate(8)
            probe.writeByte(0)
            repeat(7) { probe.writeByte(0) }
            probe.resetForRead()
            prober.send(probe)
            // The channel's first value must be Stun; any QUIC packet arriving first would fail
            // this assertion, so the probe precedes the round trip.
            assertEquals(
                MultiplexedProtocol.Stun,
                withTimeout(5.seconds.scaled) { seen.receive() },
                "the probe reached the non-QUIC branch, not the QUIC stack",
            )
            val answer = withTimeout(5.seconds.scaled) { prober.receive() }
            val answered = assertIs<DatagramReadResult.Received>(answer)
            assertEquals(
                "pong",
                answered.datagram.payload.readString(answered.datagram.payload.remaining(), Charset.UTF8),
                "the reply came back from the shared port",
            )
            answered.datagram.payload.freeIfNeeded()
        } finally {
            prober.close()
        }
        // The QUIC round trip runs after the prober is closed, showing QUIC still completes on the
        // same port after non-QUIC traffic.
        assertEquals("quic:ping" to "shared-port", roundTrip(port, "shared-port"))
    } finally {
        // Cancel both coroutines before closing the mux so neither is left reading from a closed
        // socket.
        server.cancel()
        media.cancel()
        mux.close()
    }
}
