package com.elbevel.socket.quic

/**
 * The provenance of an inbound packet.
 */
internal sealed interface PacketSource {
    /**
     * A packet received on a server socket: [recvInfo] describes the ingress datagram and
     * [onConsumed] is invoked once the packet has been consumed.
     */
    class FromServerSocket(val recvInfo: QuicheRecvInfo, val onConsumed: () -> Unit) : PacketSource

    /**
     * A packet received on one of a connection's own paths, identified by [key].
     */
    class FromPath(val key: PathKey) : PacketSource
}
