package com.elbevel.socket.quic

import com.elbevel.socket.udp.MultiplexedProtocol

import kotlinx.coroutines.channels.Channel

/**
 * Receives one non-QUIC protocol the server's media loop diverted into [seen]. The
 * live `MultiplexedDatagram` is the server collector's local and is freed there;
 * only its [NonQuic][MultiplexedProtocol.NonQuic] protocol is forwarded, so
 * this carries no buffer to recycle.
 */
suspend fun receiveSeen(seen: Channel<MultiplexedProtocol.NonQuic>): MultiplexedProtocol.NonQuic = seen.receive()
