package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.flow.AddressedDatagramChannel
import com.elbevel.buffer.flow.DatagramReadResult
import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.socket.udp.UdpSocket
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * A client path over the caller's [channel] ([QuicClientBinding.Shared]): datagrams go to [peer] and
 * only [peer]'s come back to the connection; the channel stays the caller's.
 */
internal fun sharedPortPath(
    channel: AddressedDatagramChannel,
    peer: InetSocketAddress,
    bufferFactory: BufferFactory,
): NewPath {
    val bound = (channel as? UdpSocket)?.localAddress ?: SocketAddress(wildcardFor(peer.address.hostAddress), 0)
    val local = InetSocketAddress(InetAddress.getByName(bound.host), bound.port).toNativeSockAddr(bufferFactory)
    return NewPath(
        channel = SharedPortChannel(channel, SocketAddress(peer.address.hostAddress, peer.port)),
        localSockAddrAddress = local.address,
        localSockAddrLen = local.length,
        localEndpoint = QuicLocalEndpoint(bound.host, bound.port),
        release = { local.free() },
    )
}

/** One peer's view of a shared [channel]. */
internal class SharedPortChannel(
    private val channel: AddressedDatagramChannel,
    private val peer: SocketAddress,
) : UdpChannel {
    override suspend fun send(buf: PlatformBuffer, len: Int, target: SendTarget): SendOutcome =
        sendOutcomeOf { channel.send(BufferFactory.nativeCopy(buf.bytesAt(0, len)).apply { resetForRead() }, peer) }

    override suspend fun receive(bufferFactory: BufferFactory): PlatformBuffer? {
        while (true) {
            val datagram = when (val r = channel.receive()) {
                DatagramReadResult.Closed -> return null
                is DatagramReadResult.Received -> r.datagram
            }
            if (datagram.peer != peer) continue
            val bytes = datagram.payload.readByteArray(datagram.payload.remaining())
            return bufferFactory.nativeCopy(bytes).apply { resetForRead() }
        }
    }

    override fun close() {}
}
