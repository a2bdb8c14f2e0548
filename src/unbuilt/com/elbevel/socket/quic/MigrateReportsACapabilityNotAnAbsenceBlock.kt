/*
 * Starts an echo server on an OS-chosen port, connects a client, calls migrate once and checks the
 * result against Platform.migrationSupported. Support must yield Succeeded and its absence must
 * yield Unsupported. The echo coroutine runs in the caller's scope rather than inside the server
 * block, so the finally cancels it once the check is done.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

/**
 * The capability probe must report a platform that cannot migrate as
 * [MigrationResult.Unsupported] rather than as [MigrationResult.Failed]: "cannot
 * migrate here" and "endpoint is not responding" are opposite instructions to a
 * caller.
 */
internal suspend fun QuicActiveMigrationTestSuite.migrateReportsACapabilityNotAnAbsenceBlock(scope: CoroutineScope) {
    val config = testTlsConfig()
    val options = testQuicOptions
    // Port 0 lets the OS pick a free port, which the client reads back through server.port.
    withQuicServer(port = 0, tlsConfig = config, baseOptions = options) { server ->
        val serverJob: Job =
            scope.launch {
                server.connections.collect { connection ->
                    connection.streams.collect { stream ->
                        launch {
                            // Each stream gets its own loop that echoes every chunk until it is
                            // cancelled or receive throws.
                            while (true) {
                                val chunk = stream.receive()
                                stream.send(chunk)
                            }
                        }
                    }
                }
            }
        try {
            withQuicConnection(
                host = "127.0.0.1",
                serverPort = server.port,
                baseOptions = testQuicOptions,
                timeout = 10.seconds,
            ) {
                val result = migrate()
                // A Failed result passes neither branch, whatever the platform reports.
                if (Platform.migrationSupported) {
                    assertTrue(
                        result is MigrationResult.Succeeded,
                        "this platform claims migration support, so it must succeed — got $result",
                    )
                } else {
                    assertTrue(
                        result is MigrationResult.Unsupported,
                        "a platform that cannot migrate must report Unsupported, not an error that reads as " +
                            "'the endpoint is down' — got $result",
                    )
                }
            }
        } finally {
            // The job lives in the outer scope, so cancelling it here stops the collectors whether
            // the assertions pass or throw.
            serverJob.cancel()
        }
    }
}
