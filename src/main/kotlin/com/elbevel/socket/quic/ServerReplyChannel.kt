package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.flow.AddressedDatagramChannel
import com.elbevel.buffer.flow.SocketAddress

/**
 * The server's replies as a [UdpChannel]: each datagram goes out of [channel] to the peer address
 * that [lookup] finds for its destination. Receiving is the server loop's job, not this channel's.
 */
internal class ServerReplyChannel(
    private val channel: AddressedDatagramChannel,
    private val lookup: (PathKey) -> SocketAddress,
) : UdpChannel {
    override suspend fun send(buf: PlatformBuffer, len: Int, target: SendTarget): SendOutcome {
        // Any target other than SendTarget.ServerReply throws here, since a server reply always
        // names the path it answers.
        val to = (target as SendTarget.ServerReply).to
        return sendOutcomeOf {
            channel.send(BufferFactory.nativeCopy(buf.bytesAt(0, len)), lookup(to))
        }
    }

    /**
     * Always null and never suspends: the server loop reads the socket and routes datagrams
     * itself.
     */
    override suspend fun receive(bufferFactory: BufferFactory): PlatformBuffer? = null

    override fun close() {}
}
