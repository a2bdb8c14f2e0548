/*
 * Completes the deferred with Unit; calls after the first leave it unchanged.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred

internal suspend fun QuicScope.signalHandlerRan(handlerRan: CompletableDeferred<Unit>) {
    handlerRan.complete(Unit)
}
