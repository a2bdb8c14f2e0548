package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred

/**
 * Completes [listening] with [QuicServer.port] and then enters the connection-accept loop.
 */
internal class SharedPortListeningBlock(
    private val listening: CompletableDeferred<Int>,
    private val testSuite: QuicServerTestSuite,
) {
    suspend operator fun invoke(server: QuicServer) {
        // This must run before the accept loop, since the loop suspends and waiters would
        // otherwise never learn the port.
        listening.complete(server.port)
        server.connections(SharedPortConnectionBlock(testSuite))
    }
}
