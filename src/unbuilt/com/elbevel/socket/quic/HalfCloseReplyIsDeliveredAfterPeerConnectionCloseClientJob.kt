/*
 * Takes its QuicOptions from the caller rather than from a test suite, connects to the local
 * server, opens one bidirectional stream and passes echoResult to sendWriteCloseAndAwaitEcho.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlin.time.Duration.Companion.seconds

suspend fun halfCloseReplyIsDeliveredAfterPeerConnectionCloseClientJob(
    server: QuicServer,
    options: QuicOptions,
    echoResult: CompletableDeferred<String?>,
) {
    withQuicConnection("localhost", server.port, options, timeout = 10.seconds) {
        val stream = openBidirectionalStream()
        stream.sendWriteCloseAndAwaitEcho(echoResult)
    }
}
