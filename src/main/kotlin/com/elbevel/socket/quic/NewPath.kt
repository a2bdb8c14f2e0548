package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer

/**
 * A freshly opened client path: its [channel], the native `sockaddr` of its local address
 * ([localSockAddrAddress], [localSockAddrLen]) that quiche is told about, and [release], which frees
 * that sockaddr once the path is gone.
 */
public class NewPath(
    public val channel: UdpChannel,
    public val localSockAddrAddress: Long,
    public val localSockAddrLen: Int,
    public val localEndpoint: QuicLocalEndpoint,
    public val release: () -> Unit,
)

/** How a transport honours a requested local endpoint. */
public sealed interface LocalEndpointSupport {
    /** The requested host and port are bound as given. */
    public data object Bindable : LocalEndpointSupport
}

/** One UDP socket a connection sends and receives on. */
public interface UdpChannel {
    /** Sends the first [len] bytes of [buf] toward [target]. */
    public suspend fun send(buf: PlatformBuffer, len: Int, target: SendTarget): SendOutcome

    /** The next datagram, in a buffer from [bufferFactory] (position 0, limit its length); null once closed. */
    public suspend fun receive(bufferFactory: BufferFactory): PlatformBuffer?

    public fun close()
}
