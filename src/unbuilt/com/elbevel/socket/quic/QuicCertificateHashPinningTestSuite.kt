/*
 * Checks the QUIC client's server-certificate hash pinning against servers started from named
 * fixtures or from generated peer certificates. Each test binds a server on an ephemeral port,
 * connects a client pinned to one SHA-256 leaf hash, and then expects either an open connection or
 * a QuicError within five seconds. Client and server are closed in finally blocks. The constraint
 * tests share runConstraintRejectTest, which first fails if the platform does not report enforced
 * constraints, then unwraps CertificatePinFailed so each test can check the failure kind.
 * Subclasses supply the fixtures and may wrap every test body.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.deterministic
import com.elbevel.socket.CertificateHashPinningFailure
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.junit.Test

/**
 * Shared certificate-hash pinning tests run on the `runQuicTest` harness.
 *
 * Subclasses supply the pinned fixtures by name; each member reports failures
 * using the concrete class name ([memberName]).
 */
abstract class QuicCertificateHashPinningTestSuite {
    /** Loads the pinned fixture identified by [name]. */
    abstract fun fixtureTlsConfig(name: String): QuicTlsConfig

    /** The leaf SHA-256 of the fixture identified by [name]. */
    abstract fun fixtureLeafHash(name: String): CertificateHash

    /** Runs each test body; subclasses may wrap it. The default just invokes [block]. */
    protected open suspend fun wrapTestBody(block: suspend () -> Unit) = block()

    /** Whether the server certificate constraints are enforced on this platform. */
    protected open fun enforcesW3cConstraints(): Boolean =
        serverCertificateConstraintSupport is ServerCertificateConstraintSupport.Enforced

    /**
     * Uses the runtime class, so failure messages name the concrete subclass rather than this
     * abstract suite; it is null for an anonymous subclass.
     */
    private val memberName: String?
        get() = this::class.simpleName

    /**
     * Built fresh on every call, so server and client share ALPN "test" and the 10-second
     * connection timeout; each test then adds only tlsConfig or serverCertificateHashes via copy.
     */
    private fun options(): QuicOptions =
        QuicOptions(
            alpnProtocols = listOf("test"),
            connectionTimeout = 10.seconds,
        )

    /** An all-zero 32-byte hash that matches no leaf. */
    private fun wrongHash(): CertificateHash =
        CertificateHash(
            BufferFactory.deterministic().allocate(32).apply {
                repeat(32) { writeByte(0) }
                // Switches the buffer from writing to reading once the 32 bytes are in, so the
                // hash is read from its first byte.
                resetForRead()
            },
        )

    /**
     * Pins the fixture's own leaf hash, so the test passes only if connect returns and the client
     * reports open.
     */
    @Test
    fun acceptsMatchingLeafHash() =
        runQuicTest {
            wrapTestBody {
                // Port 0 lets the system pick a free port, which the client reads back through
                // localPort.
                val server =
                    QuicServer.bind(
                        0,
                        options().copy(tlsConfig = fixtureTlsConfig("pinned-good")),
                    )
                try {
                    val client =
                        QuicClient.connect(
                            "localhost",
                            server.localPort,
                            options().copy(
                                serverCertificateHashes =
                                    listOf(
                                        ServerCertificateHash(
                                            Sha256,
                                            fixtureLeafHash("pinned-good"),
                                        ),
                                    ),
                            ),
                        )
                    try {
                        assertTrue(client.isOpen)
                    } finally {
                        client.close()
                    }
                } finally {
                    server.close()
                }
            }
        }

    /**
     * Same server as the matching-hash test, but the pin can never equal its leaf, so the
     * handshake must fail.
     */
    @Test
    fun rejectsWrongLeafHash() =
        runQuicTest {
            wrapTestBody {
                val server =
                    QuicServer.bind(
                        0,
                        options().copy(tlsConfig = fixtureTlsConfig("pinned-good")),
                    )
                try {
                    assertFailsWith<QuicError> {
                        // Caps connect at 5000 ms. A stalled handshake then ends in a timeout
                        // exception, which is not a QuicError, so assertFailsWith fails instead of
                        // the test hanging.
                        withTimeout(5_000) {
                            QuicClient.connect(
                                "localhost",
                                server.localPort,
                                options().copy(
                                    serverCertificateHashes =
                                        listOf(ServerCertificateHash(Sha256, wrongHash())),
                                ),
                            )
                        }
                    }
                } finally {
                    server.close()
                }
            }
        }

    /**
     * Unlike the fixture tests, this one also proves the server side accepted the connection, not
     * just that the client opened.
     */
    @Test
    fun acceptsGeneratedPeerCertificate() =
        runQuicTest {
            wrapTestBody {
                // Fails the whole test when this platform cannot generate peer certificates.
                val wt = generatedPeerCertificates()
                val listener =
                    QuicServer.bind(0, options().copy(tlsConfig = wt.tlsConfig))
                val handlerRan = CompletableDeferred<Unit>()
                // Completes handlerRan only after the listener yields its first connection, so
                // awaiting it shows the server side saw the pinned client.
                val serverJob = launch { listener.connections.first(); handlerRan.complete(Unit) }
                try {
                    val client =
                        QuicClient.connect(
                            "localhost",
                            listener.localPort,
                            options().copy(
                                serverCertificateHashes =
                                    listOf(ServerCertificateHash(Sha256, wt.leafHash)),
                            ),
                        )
                    // Polls until the handshake finishes, since connect returning alone is not
                    // taken as proof of Established here.
                    waitUntil("pinned client reaches Established") { client.isOpen }
                    withTimeout(5.seconds) { handlerRan.await() }
                    client.close()
                } finally {
                    // Cancelled before the listener closes, so the collector cannot outlive the
                    // test if no connection ever arrived.
                    serverJob.cancel()
                    listener.close()
                }
            }
        }

    /**
     * Only requires some QuicError. It neither checks enforcement first nor inspects the failure
     * kind, unlike rejectsExpiredLeaf on the same fixture.
     */
    @Test
    fun rejectsExpiredGeneratedPeerCertificate() =
        runQuicTest {
            wrapTestBody {
                // Pin to the expired leaf's own hash, so the hash itself matches.
                val listener =
                    QuicServer.bind(
                        0,
                        options().copy(tlsConfig = fixtureTlsConfig("pinned-expired")),
                    )
                try {
                    assertFailsWith<QuicError> {
                        withTimeout(5_000) {
                            QuicClient.connect(
                                "localhost",
                                listener.localPort,
                                options().copy(
                                    serverCertificateHashes =
                                        listOf(
                                            ServerCertificateHash(
                                                Sha256,
                                                fixtureLeafHash("pinned-expired"),
                                            ),
                                        ),
                                ),
                            )
                        }
                    }
                } finally {
                    listener.close()
                }
            }
        }

    /**
     * Returns the Available variant as is. Unavailable fails the test with a tagged message
     * instead of skipping it.
     */
    private fun generatedPeerCertificates(): PeerCertificateSupport.Available =
        when (val support = peerCertificates) {
            is PeerCertificateSupport.Available -> support
            PeerCertificateSupport.Unavailable ->
                fail(
                    "[QUIC-PEER-CERT] $memberName: peerCertificates=$support. Every " +
                        "member of this suite runs on a quiche engine, which must mint " +
                        "WebTransport peer certificates.",
                )
        }

    /**
     * Fails rather than skips when constraints are not enforced, so a platform with the checks
     * turned off shows up as a named failure with the support value.
     */
    private fun requireEnforced(fixture: String) {
        if (!enforcesW3cConstraints()) {
            fail(
                "[QUIC-PIN-CONSTRAINTS] DISARMED '$fixture' in $memberName: " +
                    "serverCertificateConstraintSupport=" +
                    "$serverCertificateConstraintSupport",
            )
        }
    }

    /**
     * Pins each fixture to its own leaf hash, so the hash comparison passes and any rejection must
     * come from the certificate constraints; the callback then checks which constraint failed.
     */
    private fun runConstraintRejectTest(
        fixture: String,
        assertFailure: (CertificateHashPinningFailure) -> Unit,
    ) = runQuicTest {
        wrapTestBody {
            // Runs before the server is bound, so an unenforcing platform fails without starting a
            // server.
            requireEnforced(fixture)

            val server =
                QuicServer.bind(
                    0,
                    options().copy(tlsConfig = fixtureTlsConfig(fixture)),
                )
            try {
                val quicError =
                    assertFailsWith<QuicError> {
                        withTimeout(5_000) {
                            QuicClient.connect(
                                "localhost",
                                server.localPort,
                                options().copy(
                                    serverCertificateHashes =
                                        listOf(
                                            ServerCertificateHash(
                                                Sha256,
                                                fixtureLeafHash(fixture),
                                            ),
                                        ),
                                ),
                            )
                        }
                    }
                // Fails if the QuicError is any other subtype. Its cause is the pinning failure
                // handed to the callback.
                val failure = assertIs<QuicError.CertificatePinFailed>(quicError).cause
                assertFailure(failure)
            } finally {
                server.close()
            }
        }
    }

    /**
     * The "pinned-expired" leaf must be rejected as NotTemporallyValid.
     */
    @Test
    fun rejectsExpiredLeaf() =
        runConstraintRejectTest("pinned-expired") { failure ->
            assertTrue(
                failure is CertificateHashPinningFailure.NotTemporallyValid,
                "expected NotTemporallyValid, got: $failure",
            )
        }

    /**
     * The "pinned-toolong" leaf must be rejected with ValidityPeriodTooLong.
     */
    @Test
    fun rejectsOverlyLongValidityLeaf() =
        runConstraintRejectTest("pinned-toolong") { failure ->
            assertTrue(
                failure is CertificateHashPinningFailure.ValidityPeriodTooLong,
                "expected ValidityPeriodTooLong, got: $failure",
            )
        }

    /**
     * The "pinned-rsa" leaf must be rejected with UnsupportedPublicKey.
     */
    @Test
    fun rejectsNonP256KeyLeaf() =
        runConstraintRejectTest("pinned-rsa") { failure ->
            assertTrue(
                failure is CertificateHashPinningFailure.UnsupportedPublicKey,
                "expected UnsupportedPublicKey, got: $failure",
            )
        }
}
