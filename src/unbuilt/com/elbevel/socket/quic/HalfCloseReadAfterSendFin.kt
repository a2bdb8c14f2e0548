/*
 * Launches a server job and a client job in the given scope, then checks that the echoed text is
 * ping.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds

internal suspend fun QuicServer.halfCloseReadAfterSendFin(scope: CoroutineScope, suite: QuicServerTestSuite) {
    val echoResult = CompletableDeferred<String>()

    val serverJob = scope.launch { halfCloseServerJob(this@halfCloseReadAfterSendFin) }
    val clientJob = scope.launch { halfCloseClientJob(this@halfCloseReadAfterSendFin, suite.testQuicOptions, echoResult) }

    try {
        // Throws a timeout if the deferred is not completed within ten seconds.
        val received = withTimeout(10.seconds) { awaitEcho(echoResult) }
        assertEquals("ping", received)
    } finally {
        // Cancelling in finally stops both jobs even when waiting or asserting throws.
        clientJob.cancel()
        serverJob.cancel()
    }
}
