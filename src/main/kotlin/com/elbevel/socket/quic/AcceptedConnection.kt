package com.elbevel.socket.quic

import com.elbevel.buffer.flow.SocketAddress

/**
 * Result of accepting a QUIC client connection: its [driver] and the peer's [remoteAddress].
 */
internal class AcceptedConnection(
    val driver: QuicheDriver,
    val remoteAddress: SocketAddress,
)
