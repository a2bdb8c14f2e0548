/*
 * Suspends until the echo deferred is completed, then returns its string.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitEcho(echoResult: CompletableDeferred<String>): String = echoResult.await()
