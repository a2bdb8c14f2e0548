package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic
import com.elbevel.buffer.freeIfNeeded
import com.elbevel.socket.udp.MultiplexedDatagram
import com.elbevel.socket.udp.MultiplexedProtocol
import com.elbevel.socket.udp.MultiplexedUdpSocket

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] over the shared-port server's datagrams: for each
 * diverted media datagram, report its [MultiplexedProtocol] to [seen], echo a
 * `"pong"` back to the peer and free the received payload.
 */
class SharedPortMediaCollector(
    private val seen: Channel<MultiplexedProtocol.NonQuic>,
    private val mux: MultiplexedUdpSocket,
) : FlowCollector<MultiplexedDatagram> {
    public override suspend fun emit(value: MultiplexedDatagram) {
        // Reporting the protocol before replying lets a waiting receiver observe the diversion
        // even if the send below fails.
        seen.send(value.protocol)
        // Four bytes fits "pong" exactly, since each character is one byte in UTF-8.
        val pong = BufferFactory.deterministic().allocate(4)
        pong.writeString("pong", Charset.UTF8)
        // Without resetting for read, the write position sits at the end and nothing would be
        // sent.
        pong.resetForRead()
        mux.send(pong, value.datagram.peer)
        // The payload is freed only after the reply, so a throwing send leaves it unfreed.
        value.datagram.payload.freeIfNeeded()
    }
}
