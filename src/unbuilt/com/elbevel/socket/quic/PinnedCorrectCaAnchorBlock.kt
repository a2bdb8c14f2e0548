package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds

// Client-side CA pinning, positive case: the client trusts only the server's
// own certificate, and the handshake and echo must succeed.
internal class PinnedCorrectCaAnchorBlock(
    private val scope: CoroutineScope,
    private val testSuite: QuicServerTestSuite,
) {
    suspend operator fun invoke(server: QuicServer) {
        val echoResult = CompletableDeferred<String>()

        // Both jobs run in the caller's scope, so each is cancelled in finally rather than left
        // running after the test.
        val serverJob = scope.launch(pinnedServerJobBlock(server))
        val clientJob =
            scope.launch(
                pinnedClientJobBlock(
                    server = server,
                    clientOptions =
                        QuicOptions(
                            alpn = listOf("test"),
                            handshakeTimeout = 10.seconds,
                            // Trust the server's own certificate as the anchor.
                            trustStorePem = listOf(testSuite.localhostCertPem()),
                        ),
                    echoResult = echoResult,
                ),
            )

        try {
            // The timeout bounds the wait on echoResult; if pinning rejects the certificate, the
            // wait times out instead of hanging.
            val result = withTimeout(10.seconds, pinnedResultBlock(echoResult))

            assertEquals("hello quic!", result)
        } finally {
            // Client is cancelled before server so the connection is torn down before the server
            // job stops.
            clientJob.cancel()
            serverJob.cancel()
        }
    }
}
