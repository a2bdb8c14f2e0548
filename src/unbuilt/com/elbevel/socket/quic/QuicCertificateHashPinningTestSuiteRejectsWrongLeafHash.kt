/*
 * Checks that pinning a hash that does not match the server's leaf makes the client fail with a
 * HashMismatch. As in the constraint check, a server coroutine accepts one handshake while the
 * client connects on the same port. The client expects a CertificateHashPinningException. Beyond
 * the failure type, it checks that the reported computed hash carries an algorithm prefix. Cleanup
 * stops the listener and cancels the server job in finally blocks.
 */
package com.elbevel.socket.quic

import com.elbevel.socket.CertificateHashPinningException
import com.elbevel.socket.CertificateHashPinningFailure
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

public suspend fun QuicCertificateHashPinningTestSuite.checkWrongLeafHashRejected(
    server: QuicServer,
    scope: CoroutineScope,
    opts: QuicOptions,
) {
    val serverJob =
        scope.launch {
            try {
                // Expected to fail during handshake — ignore the error.
                runCatching { server.accept(timeout = HANDSHAKE_TIMEOUT) }
            } finally {
                server.stopListening()
            }
        }
    try {
        // The only pinned entry is wrongHash(), so no other pin can let the handshake succeed.
        val pinned =
            opts.copy(
                pinnedCertificateHashes = listOf(wrongHash()),
            )
        // Fails the test if the connection completes or fails with a different exception type.
        val ex =
            assertFailsWith<CertificateHashPinningException> {
                withQuicConnection(
                    host = "127.0.0.1",
                    port = server.port,
                    options = pinned,
                    timeout = 10.seconds.scaled,
                ) {}
            }
        val failure = ex.failure
        // kotlin.test's assertTrue returns only when its condition is true, which smart-casts
        // failure to HashMismatch for the next check.
        assertTrue(
            failure is CertificateHashPinningFailure.HashMismatch,
            "expected HashMismatch, got: $failure",
        )
        // A bare digest fails this check; the value must begin with "sha-256:", as in "sha-256:…".
        assertTrue(
            failure.computedLeafHash.startsWith("sha-256:"),
            "expected an algorithm-prefixed computed hash, got: ${failure.computedLeafHash}",
        )
    } finally {
        // Stops the server coroutine if it is still in accept, including when an assertion above
        // has thrown.
        serverJob.cancel()
    }
}
