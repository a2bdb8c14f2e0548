/*
 * Runs the server half of the reset scenario, passing the three handshake deferreds into
 * serveFirstAndSecondRead inside the server's connections block.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred

internal suspend fun serverJobBody(
    server: QuicServer,
    serverGotData: CompletableDeferred<String>,
    clientMayReset: CompletableDeferred<Unit>,
    serverSecondRead: CompletableDeferred<String?>,
) {
    server.connections {
        serveFirstAndSecondRead(serverGotData, clientMayReset, serverSecondRead)
    }
}
