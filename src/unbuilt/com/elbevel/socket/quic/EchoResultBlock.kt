/*
 * Suspends until the echo client completes echoResult, then returns that string.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private class EchoResultBlock(
    private val echoResult: CompletableDeferred<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope): String {
        return echoResult.await()
    }
}
