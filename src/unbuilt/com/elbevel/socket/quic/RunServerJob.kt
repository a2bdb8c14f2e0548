/*
 * Passes the server's connections call a handler that completes the given deferred.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred

internal suspend fun QuicServer.runServerJob(handlerRan: CompletableDeferred<Unit>) =
    connections { signalHandlerRan(handlerRan) }
