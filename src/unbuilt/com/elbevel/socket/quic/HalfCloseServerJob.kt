/*
 * Passes server.connections a block that runs the half-close stream handler.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.halfCloseServerJob(server: QuicServer) {
    server.connections {
        halfCloseServerStream()
    }
}
