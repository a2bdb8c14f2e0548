package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlin.time.Duration.Companion.seconds

/**
 * The server completes clientMayReset after its first read and serverSecondRead once it has seen
 * the reset.
 */
suspend fun QuicServerTestSuite.clientResetStreamIsObservedByServerClientJob(
    server: QuicServer,
    clientMayReset: CompletableDeferred<Unit>,
    serverSecondRead: CompletableDeferred<String?>,
) {
    withQuicConnection("localhost", server.port, testQuicOptions, timeout = 10.seconds) {
        val stream = openBidirectionalStream()
        stream.sendOpenComplete("hello".encodeToByteArray())

        // Reset only once the server has consumed the first message.
        clientMayReset.await()
        // Resetting before clientMayReset completes could discard the first message before the
        // server reads it.
        stream.resetStream()

        // Keep the connection open until the server has observed the reset.
        serverSecondRead.await()
    }
}
