package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.flow.AddressedDatagramChannel
import com.elbevel.buffer.flow.DatagramReadResult
import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.socket.udp.UdpSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.awaitCancellation

/**
 * A client path over the caller's [channel] ([QuicClientBinding.Shared]): datagrams go to [peer]. When
 * a server serves the same socket ([riding]), its loop hands this connection its datagrams; otherwise
 * the path reads the channel itself and keeps only [peer]'s. The channel stays the caller's;
 * [onRelease] runs when the path is let go.
 */
internal fun sharedPortPath(
    channel: AddressedDatagramChannel,
    peer: InetSocketAddress,
    bufferFactory: BufferFactory,
    riding: SharedQuicheServer?,
    onRelease: () -> Unit,
): NewPath {
    val bound = riding?.localEndpoint
        ?: (channel as? UdpSocket)?.localAddress?.let { QuicLocalEndpoint(it.host, it.port) }
        ?: QuicLocalEndpoint(wildcardFor(peer.address.hostAddress), 0)
    val local = localAddressFor(bound, peer.address.hostAddress).toNativeSockAddr(bufferFactory)
    return NewPath(
        channel = SharedPortChannel(channel, SocketAddress(peer.address.hostAddress, peer.port), readsItself = riding == null),
        localSockAddrAddress = local.address,
        localSockAddrLen = local.length,
        localEndpoint = bound,
        release = {
            local.free()
            onRelease()
        },
    )
}

/** The local address quiche is told for a socket bound at [bound] talking to [peerHost]: the bound one, or the wildcard of the peer's family. */
internal fun localAddressFor(bound: QuicLocalEndpoint, peerHost: String): InetSocketAddress {
    val address = InetAddress.getByName(bound.host)
    return InetSocketAddress(if (address.isAnyLocalAddress) InetAddress.getByName(wildcardFor(peerHost)) else address, bound.port)
}

/** One peer's view of a shared [channel]. */
internal class SharedPortChannel(
    private val channel: AddressedDatagramChannel,
    private val peer: SocketAddress,
    private val readsItself: Boolean,
) : UdpChannel {
    override suspend fun send(buf: PlatformBuffer, len: Int, target: SendTarget): SendOutcome =
        sendOutcomeOf { channel.send(BufferFactory.nativeCopy(buf.bytesAt(0, len)), peer) }

    override suspend fun receive(bufferFactory: BufferFactory): PlatformBuffer? {
        if (!readsItself) awaitCancellation()
        while (true) {
            val datagram = when (val r = channel.receive()) {
                DatagramReadResult.Closed -> return null
                is DatagramReadResult.Received -> r.datagram
            }
            if (datagram.peer != peer) continue
            val bytes = datagram.payload.readByteArray(datagram.payload.remaining())
            return bufferFactory.nativeCopy(bytes)
        }
    }

    override fun close() {}
}
