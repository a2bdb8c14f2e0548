package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Suspends until the client delivers its echo. */
internal suspend fun CoroutineScope.awaitEcho(echoResult: CompletableDeferred<String>): String = echoResult.await()
