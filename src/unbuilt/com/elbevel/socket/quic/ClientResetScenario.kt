package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds

internal suspend fun QuicServerTestSuite.clientResetScenario(
    runScope: CoroutineScope,
    server: QuicServer,
) {
    // Three CompletableDeferreds carry the cross-task handshakes:
    //   1. serverGotData — result of the server's first read
    //   2. clientMayReset — client may now reset its stream
    //   3. serverSecondRead — kind of result of the server's second read
    val serverGotData = CompletableDeferred<String>()
    val clientMayReset = CompletableDeferred<Unit>()
    val serverSecondRead = CompletableDeferred<String?>()

    val serverJob =
        runScope.launch {
            serverJobBody(server, serverGotData, clientMayReset, serverSecondRead)
        }

    val clientJob =
        runScope.launch {
            // The client body receives the test suite as receiver, not this launched coroutine.
            clientJobBody(server, this@clientResetScenario, clientMayReset, serverSecondRead)
        }

    // Both jobs are cancelled even when an assertion or timeout fails, so neither outlives the
    // server.
    try {
        // Test expectations:
        // 1. First write: deterministic ("hello")
        assertEquals("hello", withTimeout(10.seconds) { serverGotData.await() })
        // 2. After the client's reset, the server's second read must reflect it.
        val secondReadErr = withTimeout(10.seconds) { serverSecondRead.await() }
        // A null here means the second read's result had no simple class name.
        assertResetObservedByPeer(secondReadErr)
    } finally {
        clientJob.cancel()
        serverJob.cancel()
    }
}
