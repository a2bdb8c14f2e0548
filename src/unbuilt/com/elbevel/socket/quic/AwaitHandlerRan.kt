/*
 * Suspends until the deferred completes, rethrowing its exception if it failed.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitHandlerRan(handlerRan: CompletableDeferred<Unit>) = handlerRan.await()
