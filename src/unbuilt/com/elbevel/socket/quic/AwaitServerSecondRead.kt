/*
 * Suspends until the deferred completes, then returns its string or rethrows its failure.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitServerSecondRead(serverSecondRead: CompletableDeferred<String>) = serverSecondRead.await()
