package com.elbevel.socket.quic

/**
 * Where the local source address of a route comes from.
 */
internal sealed interface RouteSource {
    /**
     * The local address of the route to the peer.
     */
    data class Resolved(
        val host: String,
    ) : RouteSource

    /**
     * No local address is known up front; the platform assigns one when the socket is bound.
     */
    data object PlatformAssigned : RouteSource

    /** The probe could not report a usable address. */
    data class Unresolved(
        public val reason: RouteProbeFailure,
    ) : RouteSource
}
