/*
 * Feeds each datagram from the multiplexed socket into a MediaCollector, suspending until the
 * datagram flow completes or is cancelled.
 */
package com.elbevel.socket.quic

import com.elbevel.socket.udp.MultiplexedProtocol
import com.elbevel.socket.udp.MultiplexedUdpSocket
import kotlinx.coroutines.channels.Channel

internal suspend fun collectMedia(
    mux: MultiplexedUdpSocket,
    seen: Channel<MultiplexedProtocol.NonQuic>,
) {
    mux.datagrams.collect(MediaCollector(seen))
}
