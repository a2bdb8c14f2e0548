/*
 * Passes each datagram's protocol tag to a channel and then frees the datagram's payload.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.freeIfNeeded
import com.elbevel.socket.udp.MultiplexedDatagram
import com.elbevel.socket.udp.MultiplexedProtocol
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class MediaCollector(
    private val seen: Channel<MultiplexedProtocol.NonQuic>,
) : FlowCollector<MultiplexedDatagram> {
    override suspend fun emit(received: MultiplexedDatagram) {
        // May suspend until the channel accepts the tag, which holds back the flow.
        seen.send(received.protocol)
        // Only the tag leaves, so the payload is freed here.
        received.datagram.payload.freeIfNeeded()
    }
}
