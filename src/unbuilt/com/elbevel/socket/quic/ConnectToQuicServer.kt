/*
 * Opens a client QUIC connection to the test server's port on localhost with the suite's options,
 * and exchanges nothing once connected.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.seconds

private suspend fun CoroutineScope.connectToQuicServer(
    testServer: QuicServer,
    suite: QuicServerTestSuite,
) {
    withQuicConnection(
        host = "localhost",
        port = testServer.port,
        options = suite.testQuicOptions,
        connectTimeout = 10.seconds,
    ) {
        clientJobsNoOp()
    }
}
