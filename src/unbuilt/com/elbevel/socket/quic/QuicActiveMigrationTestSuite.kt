package com.elbevel.socket.quic

import com.elbevel.buffer.Charset
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest

/**
 * Exercises active connection migration (RFC 9000 §9) on live QUIC connections: a transfer that is
 * in flight across a migration must lose no bytes, and [QuicScope.migrate] must report a capability
 * rather than a permanent impossibility.
 */
public class QuicActiveMigrationTestSuite {

    /**
     * One stream whose payload is still in flight when the client moves; the ledgers check that
     * every byte arrives and that the server leaks nothing.
     */
    @Test
    fun aMigrationAcrossAnInFlightReadLosesNoBytes() =
        runTest {
            unixOnly {
                val serverLedger = EchoOwnershipLedger()
                val trace = MigrationTrace()
                val data = StreamContinuityLedger()
                trace.explaining("aMigrationAcrossAnInFlightReadLosesNoBytes") {
                    coroutineScope {
                        val config = testTlsConfig()
                        val options = transferQuicOptions.copy(tracer = trace.capture("server"))
                        withQuicServer(0, tlsConfig = config, options = options) {
                            val rendezvous = InMemoryQuicConnectionRendezvous()
                            val serverJob =
                                trace.capturingFailure("serverJob") {
                                    // The server is launched in the scope of withQuicServer so it
                                    // stops with the server; capturingFailure ties its failures to
                                    // the trace.
                                    launch { serverJob(this@withQuicServer, rendezvous, serverLedger, data) }
                                }
                            val payload = novelPayload("aMigrationAcrossAnInFlightReadLosesNoBytes")
                            val oldCodec = DefaultBufferEchoCodec()
                            val oldClient =
                                withQuicClient(serverAddress = localAddress, criteria = transferQuicOptions) {
                                    trace.capturingFailure("migrationTransfer") {
                                        migrationTransfer(rendezvous, data, "aMigrationAcrossAnInFlightReadLosesNoBytes", payload, oldCodec)
                                    }
                                }

                            // Resume the closed connection from the rendezvous outcome and receive the rest.
                            val outcome = assertNotNull(rendezvous.take("cabin"), "the migrating client closed with no rendezvous outcome")
                            // The resumed client takes the rendezvous outcome's resumeFrom and
                            // remoteConnId, so the server sees the same connection on a new path
                            // instead of a fresh one.
                            withQuicClient(
                                serverAddress = localAddress,
                                criteria = migrationClientCriteria(transferQuicOptions, outcome.resumeFrom, outcome.remoteConnId),
                                cancelMigrationAfterOpen = false,
                            ) {
                                reopenAndReceive(rendezvous, data, payload, oldCodec, serverLedger)
                            }

                            // The server job runs connections { acceptStream() } until the server
                            // stops, and the server stops only after this block, so it is cancelled
                            // and joined before the old client is closed and the ledger is checked.
                            serverJob.cancelAndJoin()
                            // The old client is closed only after the resumed connection has
                            // received the rest, so the migration path never sees the first
                            // connection torn down mid-transfer.
                            oldClient.close()
                        }
                    }
                }
                // Leak checking runs outside the trace and server scopes, after every server-owned
                // buffer has had its chance to be released.
                serverLedger.assertNoLeaks("aMigrationAcrossAnInFlightReadLosesNoBytes")
            }
        }

    /**
     * On an engine that exists, [QuicScope.migrate] must not answer
     * [MigrationResult.Unmoved.Impossible].
     */
    @Test
    fun migrateReportsACapabilityNotAnAbsence() =
        runTest {
            unixOnly {
                withQuicServer(0, tlsConfig = testTlsConfig()) {
                    val serverJob = launch { connections { acceptStream() } }
                    withQuicConnection(localAddress, testTlsConfig()) {
                        // Any MigrationResult other than Unmoved.Impossible passes, since a
                        // refused or deferred move still shows that migration can be attempted.
                        val result = migrate()
                        assertTrue(
                            result !is MigrationResult.Unmoved.Impossible,
                            "this platform has a QUIC engine but reports active migration as permanently impossible — the connection has no UdpChannelFactory wired, so RFC 9000 §9 migration cannot be attempted at all. Got: $result",
                        )
                    }
                    // connections { acceptStream() } never returns on its own, so it is cancelled
                    // here to let withQuicServer and runTest complete.
                    serverJob.cancel()
                }
            }
        }

    private suspend fun echoOnce(stream: QuicStream, message: String): String {
        stream.write(message)
        // The whole remaining buffer is decoded as UTF-8, so the reply is assumed to arrive in one
        // read.
        return stream.read { it.readString(it.remaining(), Charset.UTF8) }
    }

    /**
     * Server side of the transfer: accepts a stream on every incoming connection.
     */
    private suspend fun serverJob(
        server: QuicServer,
        rendezvous: InMemoryQuicConnectionRendezvous,
        serverLedger: EchoOwnershipLedger,
        data: StreamContinuityLedger,
    ) {
        server.connections { acceptStream() }
    }
}
