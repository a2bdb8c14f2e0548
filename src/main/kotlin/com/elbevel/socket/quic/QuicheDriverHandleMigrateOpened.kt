package com.elbevel.socket.quic

/**
 * Opens the new path for a migrate toward [requestedHost]:[requestedPort].
 */
internal class QuicheDriverHandleMigrateOpened(
    private val factory: UdpChannelFactory,
    private val requestedHost: String,
    private val requestedPort: Int,
) : suspend () -> NewPath? {
    /**
     * Opens the path to exactly the requested host and port; a failure there propagates to the
     * migrate caller.
     */
    override suspend fun invoke(): NewPath? = factory.openPath(requestedHost, requestedPort)
}
