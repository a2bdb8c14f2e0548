/*
 * Opens a client QUIC connection to the server on localhost with options supplied by the caller,
 * so the caller decides which trust anchors the handshake uses.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.seconds

internal class PinnedCorrectCaClientJob(
    private val server: QuicServer,
    private val clientOptions: QuicOptions,
    private val echoResult: CompletableDeferred<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // pinnedConnectionBlock receives echoResult, the deferred that the caller can await for
        // the echoed string.
        withQuicConnection(
            host = "localhost",
            port = server.port,
            quicOptions = clientOptions,
            timeout = 10.seconds,
            body = pinnedConnectionBlock(echoResult),
        )
    }
}
