package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel

/**
 * JVM-backed [UdpChannelFactory] over [DatagramChannel].
 *
 * [openPath] opens a fresh non-blocking [DatagramChannel] bound to [localHost] (the wildcard
 * address when `null`) and `localPort`, and `connect`ed to the connection's peer.
 */
class NioUdpChannelFactory(
    private val peer: InetSocketAddress,
    private val bufferFactory: BufferFactory,
) : UdpChannelFactory {
    override val localEndpointSupport: LocalEndpointSupport = LocalEndpointSupport.Bindable

    override suspend fun openPath(localHost: String?, localPort: Int): NewPath {
        // Each call opens its own channel, so every path gets a distinct socket and local port;
        // passing port 0 lets the OS pick one.
        val chan = DatagramChannel.open()
        // Non-blocking mode is needed so reads and writes never park the coroutine's thread.
        chan.configureBlocking(false)
        chan.bind(InetSocketAddress(localHost ?: "0.0.0.0", localPort))
        // Connecting fixes the peer, so this channel only exchanges datagrams with that address.
        chan.connect(peer)
        // Read back after bind so an OS-chosen port or address is reported, not the requested one.
        val localInet = chan.localAddress as InetSocketAddress
        // Native sockaddr for the bound local address; released together with the path.
        val localSockAddr = localInet.toNativeSockAddr(bufferFactory)
        return NewPath(
            channel = NioUdpChannel(chan),
            localSockAddrAddress = localSockAddr.address,
            localSockAddrLen = localSockAddr.length,
            localEndpoint = QuicLocalEndpoint(
                host = localInet.address.hostAddress,
                port = localInet.port,
            ),
            release = { localSockAddr.free() },
        )
    }
}
