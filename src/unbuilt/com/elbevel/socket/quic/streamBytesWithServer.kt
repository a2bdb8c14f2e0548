/*
 * Runs the stream-bytes scenario on an already started server: launches its accept loop on the
 * caller's scope, connects a loopback client whose trace is tagged "client", and runs the client
 * block with the continuity ledger.
 */
package com.elbevel.socket.quic

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * [streamBytesServerScope]'s body: launch the echo-server accept loop, run the shared client body, then
 * tear the loop down.
 */
internal suspend fun QuicActiveMigrationTestSuite.streamBytesWithServer(
    scope: CoroutineScope,
    trace: MigrationTrace,
    serverLedger: EchoOwnershipLedger,
    data: StreamContinuityLedger,
    server: QuicServer,
) {
    val serverJob = scope.launch { streamBytesServerJob(server, serverLedger) }
    try {
        val connectHost = "127.0.0.1"
        val port = server.port
        val options = transferQuicOptions.copy(trace = trace.capture("client"))
        val connectTimeout = 10.seconds.scaled
        withQuicConnection(connectHost, port, options, timeout = connectTimeout) {
            streamBytesClientBlock(data)
        }
    } finally {
        // Also reached when connecting or the client block throws, so the loop is cancelled either
        // way.
        serverJob.cancel()
    }
}
