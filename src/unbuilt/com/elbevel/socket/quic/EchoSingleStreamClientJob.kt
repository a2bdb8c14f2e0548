/*
 * Connects to the local server with a ten-second timeout, opens one bidirectional stream and
 * passes echoResult to sendOpenAndAwaitEcho on it.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlin.time.Duration.Companion.seconds

suspend fun QuicServerTestSuite.echoSingleStreamClientJob(
    server: QuicServer,
    echoResult: CompletableDeferred<String?>,
) {
    withQuicConnection("localhost", server.port, testQuicOptions, timeout = 10.seconds) {
        val stream = openBidirectionalStream()
        stream.sendOpenAndAwaitEcho(echoResult)
    }
}
