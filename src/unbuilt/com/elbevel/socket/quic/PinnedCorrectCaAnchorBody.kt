/*
 * Runs a QUIC server and a client whose trusted CA list holds only the localhost certificate, then
 * checks that the client produces "hello quic!". Both jobs run in the caller's scope and share a
 * deferred passed to the client job.
 */
package com.elbevel.socket.quic

import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

suspend fun QuicServerTestSuite.pinnedCorrectCaAnchorBody(scope: CoroutineScope) {
    val tlsConfig = localhostTlsConfig()
    withQuicServer(
        port = 0,
        tlsConfig = tlsConfig,
        quicOptions = testQuicOptions,
    ) {
        val server = this
        val result = CompletableDeferred<String>()
        val serverJob = scope.launch { pinnedCorrectCaAnchorServerJob(server) }
        val clientOptions = QuicOptions(
            alpnProtocols = listOf("test"),
            connectTimeout = 10.seconds,
            trustedCaPemChain = listOf(localhostCertPem()),
        )
        val clientJob = scope.launch { pinnedCorrectCaAnchorClientJob(server, clientOptions, result) }
        try {
            // withTimeout fails the test if the deferred is not completed within ten seconds.
            assertEquals("hello quic!", withTimeout(10.seconds) { result.await() })
        } finally {
            // The finally block cancels both jobs even when the assertion or timeout throws, so
            // neither outlives the server block.
            clientJob.cancel()
            serverJob.cancel()
        }
    }
}
