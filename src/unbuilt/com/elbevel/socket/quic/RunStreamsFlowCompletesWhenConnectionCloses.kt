/*
 * Starts a QUIC server on a system-chosen port, accepts its connections in a background job, runs
 * the client-side streams check against it, then cancels that job.
 */
package com.elbevel.socket.quic

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

public suspend fun QuicServerLifecycleTestSuite.runStreamsFlowCompletesWhenConnectionCloses(testScope: CoroutineScope) {
    val opts = QuicOptions(listOf("test"), idleTimeout = 3.seconds, verifyPeer = false)
    withQuicServer(port = 0, tlsConfig = testTlsConfig(), options = opts) {
        // Accept connections in the background until the client side is done.
        val serverJob =
            testScope.launch {
                connections { }
            }
        try {
            withQuicConnection("127.0.0.1", port, opts, timeout = 10.seconds.scaled) { streamsFlowConnection() }
        } finally {
            // Runs in finally so the accept loop stops even when the client side throws or times
            // out.
            serverJob.cancel()
        }
    }
}
