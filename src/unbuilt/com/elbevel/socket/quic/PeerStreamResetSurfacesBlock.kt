package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

// The server job and the client share serverReadFirst to order their steps;
// the server job is cancelled once the client connection is done.
internal class PeerStreamResetSurfacesBlock(
    private val scope: CoroutineScope,
    private val testSuite: QuicServerTestSuite,
) {
    suspend operator fun invoke(server: QuicServer) {
        val serverReadFirst = CompletableDeferred<Unit>()
        // The server job starts before the client connects, so the server is already accepting
        // when the handshake begins.
        val serverJob = scope.launch(peerStreamResetServerJobBlock(server, serverReadFirst))
        try {
            withQuicConnection(
                host = "localhost",
                port = server.port,
                quicOptions = testSuite.testQuicOptions,
                timeout = 10.seconds,
                body = peerStreamResetClientBlock(serverReadFirst),
            )
        } finally {
            // Cancelling in finally stops the server job even when the client block throws or
            // times out, so no server loop outlives the test.
            serverJob.cancel()
        }
    }
}
