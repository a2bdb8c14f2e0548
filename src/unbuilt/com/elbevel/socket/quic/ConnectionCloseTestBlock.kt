/*
 * Runs a QUIC connection-close scenario against a server on an ephemeral port. A server job
 * launched in testScope and the client block inside withQuicConnection receive the same
 * CompletableDeferred, serverReadFirst, to order their steps.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

private class ConnectionCloseTestBlock(
    private val suite: QuicServerTestSuite,
    private val testScope: CoroutineScope,
) {
    suspend operator fun invoke() {
        withQuicServer(port = 0, tls = suite.testTlsConfig(), options = suite.testQuicOptions) {
            val serverReadFirst = CompletableDeferred<Unit>()
            val serverJob: Job =
                testScope.launch {
                    connectionCloseServerJob(this@withQuicServer, serverReadFirst, suite)
                }
            try {
                withQuicConnection(
                    host = "localhost",
                    port = port,
                    options = suite.testQuicOptions,
                    timeout = 10.seconds,
                ) { connectionCloseClientBlock(serverReadFirst, suite) }
            } finally {
                // Cancelling in finally stops the server job even when the client block throws,
                // before withQuicServer returns.
                serverJob.cancel()
            }
        }
    }
}
