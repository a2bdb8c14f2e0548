package com.elbevel.socket.quic

/**
 * Creates and connects new QUIC paths.
 */
@InternalQuicApi
public interface UdpChannelFactory {
    /**
     * Open and connect a fresh client-side QUIC path bound to [localHost]:[localPort], or `null`
     * if path creation/connect is not available.
     */
    public suspend fun openPath(
        localHost: String?,
        localPort: Int,
    ): NewPath?

    /**
     * How this transport honours a requested local endpoint: see [LocalEndpointSupport].
     *
     * Explicit per implementer, not defaulted.
     */
    public val localEndpointSupport: LocalEndpointSupport
}
