package com.elbevel.socket.quic

/**
 * A man-in-the-middle a QUIC client connects to INSTEAD of the server, which injects loss,
 * duplication, delay and reorder into the traffic it forwards.
 */
interface ImpairingProxy {
    /** The port the client must dial in place of the real server. */
    val proxyPort: Int

    /** Packets dropped so far. */
    val droppedCount: Int

    /**
     * Packets forwarded twice so far.
     */
    val duplicatedCount: Int

    /**
     * Packets whose forwarding was delayed so far.
     */
    val delayedCount: Int

    val reorderedCount: Int

    /**
     * Start impairing. Until this is called the proxy forwards cleanly.
     */
    fun arm()

    /**
     * Stops forwarding and releases the proxy's sockets; suspends until done.
     */
    suspend fun close()
}
