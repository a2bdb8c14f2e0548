package com.elbevel.socket.testsuite.harness

import com.elbevel.socket.ClientSocket
import com.elbevel.socket.SSLSocketException
import com.elbevel.socket.TransportConfig
import com.elbevel.socket.connect
import com.elbevel.socket.quic.scaled
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

/**
 * `tls(scenario)` resolves the endpoint per scenario: the EXPIRED endpoint is rejected by default
 * TLS verification, and the VALID endpoint completes the handshake with
 * `TransportConfig.tlsInsecure()`.
 */
public suspend fun tlsAccessorRejectsExpiredCertAndAcceptsValidWithInsecure() {
    // withNetworkHarness yields false when the harness is unreachable, so the block body may never
    // run.
    val ran =
        withNetworkHarness {
            // Both scenarios must be present; checking up front avoids asserting against only half
            // the matrix.
            val expired = manifest.scenarioOrNull(TlsScenario.EXPIRED.manifestKey)
            val valid = manifest.scenarioOrNull(TlsScenario.VALID.manifestKey)
            if (expired == null || valid == null) {
                // No cert matrix in the manifest: nothing to assert against.
                println("[NetworkHarnessTestSuite] tls cert-matrix absent — tlsAccessor test skipped")
                // Returning from the lambda still counts as a run, so the harness-down message
                // below is not printed.
                return@withNetworkHarness
            }

            // Both connects use a scaled 5s timeout.
            assertFailsWith<SSLSocketException> {
                // The tls() lookup sits inside assertFailsWith, so an SSLSocketException from
                // resolving the endpoint would also satisfy the assertion.
                val ep = tls(TlsScenario.EXPIRED)
                val config =
                    TransportConfig
                        .tlsDefault()
                        .copy(timeout = 5.seconds.scaled)
                ClientSocket.connect(ep.port, ep.host, config) {
                    // Unreachable: the TLS handshake should fail before the body ever runs.
                }
            }

            // The valid case needs tlsInsecure(); a clean handshake here shows the expired failure
            // came from certificate verification.
            val validEp = tls(TlsScenario.VALID)
            val config =
                TransportConfig
                    .tlsInsecure()
                    .copy(timeout = 5.seconds.scaled)
            ClientSocket.connect(validEp.port, validEp.host, config) { socket ->
                // Reaching the body means the handshake completed; the socket must still be open.
                assertTrue(
                    socket.isOpen(),
                    "tls(VALID) + tlsInsecure() should complete the handshake",
                )
            }
        }
    if (!ran) {
        // The harness was unavailable, so the assertions never ran; say so rather than pass silently.
        println("[NetworkHarnessTestSuite] harness down — tlsAccessor test skipped")
    }
}
