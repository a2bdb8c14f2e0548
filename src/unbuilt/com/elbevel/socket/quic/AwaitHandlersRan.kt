/*
 * Suspends the caller until something else completes the handlersRan deferred.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.awaitHandlersRan(handlersRan: CompletableDeferred<Unit>) {
    handlersRan.await()
}
