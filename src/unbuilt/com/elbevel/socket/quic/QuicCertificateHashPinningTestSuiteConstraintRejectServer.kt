/*
 * Checks that a QUIC client still refuses a server whose leaf hash it has pinned, and hands the
 * resulting failure to a caller-supplied assertion. A server coroutine waits for one handshake
 * while the client connects on the same loopback port with pinned options. The test requires a
 * CertificateHashPinningException. Both sides clean up in finally blocks, so the listener stops
 * and the server job is cancelled whether the assertion passes or throws.
 */
package com.elbevel.socket.quic

import com.elbevel.socket.CertificateHashPinningException
import com.elbevel.socket.CertificateHashPinningFailure
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

public suspend fun QuicCertificateHashPinningTestSuite.checkConstraintRejected(
    server: QuicServer,
    scope: CoroutineScope,
    opts: QuicOptions,
    fixture: String,
    assertFailure: (CertificateHashPinningFailure) -> Unit,
) {
    // The accept is launched before the client connects so a handshake partner is already waiting;
    // runCatching swallows the handshake failure the client causes.
    val serverJob =
        scope.launch {
            try {
                // Expected to fail during handshake — ignore the error.
                runCatching { server.accept(timeout = HANDSHAKE_TIMEOUT) }
            } finally {
                // Runs even when accept throws, times out or is cancelled by the client side, so
                // the listener is always released.
                server.stopListening()
            }
        }
    try {
        // Pin the fixture's own leaf hash, so the hash itself matches.
        val pinned =
            opts.copy(
                pinnedCertificateHashes = listOf(fixtureLeafHash(fixture)),
            )
        // Fails the test if the connection succeeds or throws any other exception type; the empty
        // block means only the handshake matters.
        val ex =
            assertFailsWith<CertificateHashPinningException> {
                withQuicConnection(
                    host = "127.0.0.1",
                    port = server.port,
                    options = pinned,
                    timeout = 10.seconds.scaled,
                ) {}
            }
        assertFailure(ex.failure)
    } finally {
        // Cancelling here stops a server coroutine still waiting in accept, even when
        // assertFailure throws.
        serverJob.cancel()
    }
}
