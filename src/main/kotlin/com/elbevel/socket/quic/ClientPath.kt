package com.elbevel.socket.quic

import com.elbevel.buffer.flow.SocketAddress

/**
 * The client-side representation of a single local UDP path: the [udpChannel]
 * in use, its [localAddress], and the [origin] telling where the channel came
 * from.
 */
public class ClientPath(
    public val udpChannel: UdpChannel,
    public val localAddress: SocketAddress,
    public val origin: ClientPathOrigin,
)
