package com.elbevel.socket.quic

/**
 * A proxy listening on [proxyPort] whose socket can be rebound with [rebind].
 */
interface RebindingProxy {
    val proxyPort: Int
    /**
     * Moves the proxy to a new socket while callers keep using [proxyPort].
     */
    fun rebind()
    suspend fun close()
}
