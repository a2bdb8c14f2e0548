package com.elbevel.socket.quic

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The echo server's own connection-scope body — starts the server, then
 * hands off to [checkMigrationServerJob] to host the server-side accept loop.
 */
internal suspend fun QuicActiveMigrationTestSuite.checkCapabilityServerScope(scope: CoroutineScope) = withQuicServer {
    // Host the accept loop as a child of the suite's scope; the try/finally
    // cancels it once the client's own block (or failure) settles.
    val serverJob = scope.launch { checkMigrationServerJob() }
    try {
        // Connects to loopback at the port the server actually bound, while the accept loop is
        // already running.
        withQuicConnection(
            hostname = "127.0.0.1",
            port = port,
            options = testQuicOptions,
            timeout = 10.seconds,
        ) {
            checkMigrationCapability()
        }
    } finally {
        // Cancelling in finally keeps a failed assertion from leaving the accept loop alive in the
        // suite's scope.
        serverJob.cancel()
    }
}
