package com.elbevel.socket.quic

import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Opens 20 concurrent `async { }` streams on a single QUIC connection,
 * each round-tripped through an echo server, and checks that every
 * stream gets back exactly its own payload.
 */
internal suspend fun QuicConcurrencySoakTestSuite.manyConcurrentStreamsOnOneConnectionRoundTrip() {
    // Created outside the scope so it outlives the server and can be checked afterwards.
    val serverLedger = EchoOwnershipLedger()
    coroutineScope {
        // Port 0 lets the system pick a free port, read back through port below.
        withQuicServer(port = 0, tlsConfig = testTlsConfig(), options = options) {
            val serverJob = launch {
                connections {
                    echoEveryStream(serverLedger)
                }
            }
            try {
                withQuicConnection(
                    "127.0.0.1",
                    port,
                    options,
                    timeout = 15.seconds.scaled,
                ) {
                    // Fan out 20 concurrent streams. Each one round-trips
                    // its own payload and returns the echoed text.
                    val results = (0 until 20).map { i ->
                        async {
                            // The per-stream timeout is not scaled, unlike the connection timeout.
                            echoRoundTrip(
                                "stream-$i",
                                streamTimeout = 20.seconds,
                            )
                        }
                    }.awaitAll()
                    // Every stream echoed its own index and nothing
                    // else — no cross-talk between stream buffers.
                    results.forEachIndexed { i, echoed ->
                        assertEquals("stream-$i", echoed, "stream $i did not round-trip under concurrency")
                    }
                }
            } finally {
                // Cancelled in finally so a failed assertion or timeout still stops the server
                // loop; otherwise the enclosing coroutineScope would wait on it forever.
                serverJob.cancel()
            }
        }
    }
    // Checked only after the coroutineScope returns, so the cancelled server job and every echo
    // coroutine it launched have finished before the ledger is inspected.
    serverLedger.assertNoLeaks("manyConcurrentStreamsOnOneConnectionRoundTrip")
}
