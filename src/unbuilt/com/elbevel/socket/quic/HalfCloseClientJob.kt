/*
 * Opens a QUIC connection to the server's port on localhost and runs clientConnection with the
 * deferred that receives the reply.
 */
package com.elbevel.socket.quic

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.halfCloseClientJob(
    server: QuicServer,
    testQuicOptions: QuicOptions,
    echoResult: CompletableDeferred<String>,
) {
    // The connection attempt gives up after ten seconds.
    withQuicConnection(
        "localhost",
        server.port,
        quicOptions = testQuicOptions,
        connectTimeout = 10.seconds,
    ) { clientConnection(echoResult) }
}
