/*
 * Sends each datagram from the socket's flow to a SharedPortMediaCollector, which reports its
 * protocol to seen and pongs the peer.
 */
package com.elbevel.socket.quic

import com.elbevel.socket.udp.MultiplexedProtocol
import com.elbevel.socket.udp.MultiplexedUdpSocket

import kotlinx.coroutines.channels.Channel

/**
 * Suspends until the datagrams flow completes or throws.
 */
suspend fun collectSharedPortMedia(
    mux: MultiplexedUdpSocket,
    seen: Channel<MultiplexedProtocol.NonQuic>,
) { mux.datagrams.collect(SharedPortMediaCollector(seen, mux)) }
