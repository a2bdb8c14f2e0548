package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * Launches the server side in this scope, connects to it over loopback and runs the
 * connection id limit migration test; the server job is cancelled afterwards either way.
 */
internal suspend fun CoroutineScope.connectionCanKeepMigratingPastTheConnectionIdLimit(
    server: QuicServer,
    testSuite: QuicActiveMigrationTestSuite,
) {
    // The server runs in its own child job so the client below can connect while it accepts; it
    // must be launched before connecting or the connection has nothing to reach.
    val serverJob = launch { server.runServerJob() }
    try {
        withQuicConnection("127.0.0.1", server.port, testSuite.testQuicOptions, timeout = 10.seconds) {
            connectionCanKeepMigratingTest(testSuite)
        }
    } finally {
        // Cancelling here keeps the enclosing scope from waiting forever on the server loop, even
        // when the connection or test throws.
        serverJob.cancel()
    }
}
