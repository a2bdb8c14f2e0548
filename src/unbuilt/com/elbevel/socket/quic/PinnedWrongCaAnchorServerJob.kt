/*
 * Passes an empty block to the server's connections call, so no per-connection work runs.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.pinnedWrongCaAnchorServerJob(server: QuicServer) {
    server.connections { }
}
