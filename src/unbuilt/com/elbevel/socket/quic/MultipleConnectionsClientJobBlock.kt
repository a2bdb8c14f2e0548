/*
 * Connects a client to the given server over QUIC on localhost, using the suite's shared test
 * options and a ten-second timeout, and runs multipleConnectionsClientInnerBlock as the connection
 * body.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.seconds

internal class MultipleConnectionsClientJobBlock(
    private val server: QuicServer,
    private val testSuite: QuicServerTestSuite,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        withQuicConnection(
            host = "localhost",
            port = server.port,
            quicOptions = testSuite.testQuicOptions,
            timeout = 10.seconds,
            body = multipleConnectionsClientInnerBlock(),
        )
    }
}
