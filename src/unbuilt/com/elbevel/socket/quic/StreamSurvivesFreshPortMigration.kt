/*
 * Runs an echo loop for each incoming server connection in a background job, then checks that a
 * client stream round-trips within ten seconds.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

class StreamSurvivesFreshPortMigration(
    private val testScope: CoroutineScope,
    private val suite: QuicActiveMigrationTestSuite,
) {
    suspend operator fun invoke(server: QuicServer) {
        val serverJob =
            testScope.launch {
                server.connections.collect { conn ->
                    conn.transferServerEchoLoop()
                }
            }
        try {
            withQuicConnection(
                host = "127.0.0.1",
                port = server.port,
                options = suite.testQuicOptions,
                connectTimeout = 10.seconds,
            ) {
                suite.roundTripStream(10.seconds)
            }
        } finally {
            // Runs even when the round trip throws, so the collector launched in testScope never
            // outlives the check.
            serverJob.cancel()
        }
    }
}
