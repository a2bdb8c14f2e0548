package com.elbevel.socket.quic

import com.elbevel.socket.TransportConfig
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Ownership under sustained load: keeps the real QUIC transport busy for many sequential
 * send/receive round-trips on one connection, then checks that the client's live-buffer count stays
 * under a fixed cap and that the server's ownership ledger balances.
 */
public abstract class QuicDatagramSoakTestSuite(
    internal val options: QuicOptions,
) {
    /**
     * The server side of every test is built with this TLS configuration; each backend supplies
     * its own.
     */
    internal abstract fun testTlsConfig(): QuicTlsConfig

    /** The server role: echoes what it receives, recording ownership in [ledger]. */
    private suspend fun echoConnections(ledger: EchoOwnershipLedger) {
        // Never returns by itself; it ends only when the launching job is cancelled.
        while (true) {
            Datagram.echoSmall(ledger)
            // Yields between echoes so the client coroutine can run on the same test dispatcher.
            kotlinx.coroutines
                .yield()
        }
    }

    /** One full round-trip on this connection: sends a tagged datagram and checks its echo. */
    private suspend fun QuicConnection.echoRound(round: Int) {
        send(Datagram.tagged(round))
        // Only the first incoming datagram is taken per round, and use releases it after the
        // check, so a correct round leaves no live buffer behind.
        incoming().first().use { Datagram.assertEchoedPayload(it, round) }
    }

    /**
     * A long sequential datagram soak on ONE connection: many full send/receive round-trips, each
     * confirmed by the echo. Afterwards the client's live-buffer count must not exceed 80, so a buffer
     * leaked per operation fails loudly instead of only exhausting the finite pool eventually.
     */
    @Test
    public fun sustainedEchoLoopHasNoPerOperationLeak() =
        runTestNoTimeSkipping {
            // Counts client buffers that are still live, and is read only once the connection and
            // server have closed.
            val tracking = TrackingBufferFactory()
            // Records buffer ownership for every echo the server makes, and is checked last.
            val serverLedger = EchoOwnershipLedger()
            coroutineScope {
                // Port 0 lets the system pick a free port; the client then connects to the `port`
                // this scope reports.
                withQuicServer(port = 0, tlsConfig = testTlsConfig(), options = options) {
                    // The server keeps accepting until the client side is done, then gets cancelled.
                    val serverJob = launch { connections { echoConnections(serverLedger) } }
                    try {
                        // Client buffers come from the tracking factory so liveCount reflects only
                        // this connection's allocations.
                        val transport = TransportConfig(tracking)
                        // The client connects over loopback with the tracking transport, and the
                        // connection is bounded by a scaled 15-second timeout.
                        withQuicConnection("127.0.0.1", port, options, transport, 15.seconds.scaled) {
                            repeat(ROUNDS) { round -> echoRound(round) }
                        }
                    } finally {
                        // Cancelled in finally so the accept loop stops even when a round fails,
                        // which lets coroutineScope and withQuicServer return instead of hanging
                        // on the open-ended server job.
                        serverJob.cancel()
                    }
                }
            }
            // Read only after coroutineScope has returned, so the connection and server are closed
            // and any buffer still counted live was never released.
            val live = tracking.liveCount
            // The cap of 80 is below ROUNDS (128), so leaking even one buffer per round leaves 128
            // live buffers and fails this check.
            assertTrue(
                live <= 80,
                "soak left $live live client buffers (> 80 over 128 rounds) \u2014 a per-operation buffer leak",
            )
            // This runs only if the client-side cap held, because a failed assertTrue throws
            // first.
            serverLedger.assertNoLeaks("sustainedEchoLoopHasNoPerOperationLeak")
        }

    /**
     * ROUNDS must stay above the cap of 80, or a leak of one buffer per round could pass
     * unnoticed.
     */
    private companion object {
        /** Sequential datagram round-trips, one after another on a single connection. */
        const val ROUNDS = 128
    }
}
