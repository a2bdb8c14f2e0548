/*
 * Registers a connection handler on the server that counts each incoming connection, so
 * handlersRan completes after count connections.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

@OptIn(ExperimentalSocketApi::class)
private suspend fun CoroutineScope.serveConnections(
    server: QuicServer,
    lock: Mutex,
    connected: Ref.IntRef,
    count: Int,
    handlersRan: CompletableDeferred<Unit>,
) {
    // Every handler shares one lock, so the increments of connected are serialized.
    server.connections { countConnection(lock, connected, count, handlersRan) }
}
