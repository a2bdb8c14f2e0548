/*
 * Runs one half-close echo exchange with the server job and client job running concurrently. It
 * passes only if the client completes the deferred with "ping" within fifteen seconds.
 */
package com.elbevel.socket.quic

import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal suspend fun CoroutineScope.halfCloseReplyScenario(
    server: QuicServer,
    testQuicOptions: QuicOptions,
) {
    val echoResult = CompletableDeferred<String>()
    val serverJob = launch { halfCloseServerJob(server) }
    val clientJob = launch { halfCloseClientJob(server, testQuicOptions, echoResult) }
    try {
        // Bound the wait for the echoed reply.
        assertEquals("ping", withTimeout(15.seconds) { echoResult.await() })
    } finally {
        // Both jobs are cancelled in finally, even when the assertion or timeout throws.
        clientJob.cancel()
        serverJob.cancel()
    }
}
