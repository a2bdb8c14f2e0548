/*
 * Suspends the caller until serverGotData is completed, then returns its string value.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.awaitServerGotData(serverGotData: CompletableDeferred<String>): String = serverGotData.await()
