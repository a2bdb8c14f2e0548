package com.elbevel.socket.quic

import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/**
 * Concurrent connection isolation: N connections connect and round-trip at once.
 *
 * Several connections establish and exchange an echo simultaneously against one endpoint, and each
 * connection must get back exactly its own payload.
 */
internal suspend fun QuicServer.manyConnectionsConcurrentlyRoundTripBody(
    scope: CoroutineScope,
    suite: QuicConcurrencySoakTestSuite,
    serverLedger: EchoOwnershipLedger,
) {
    // The server must be accepting before any client dials, so it starts first in the shared
    // scope.
    val serverJob = scope.launch { connections { suite.echoEveryStream(this, serverLedger) } }
    try {
        val deferreds =
            (0 until 8).map { i ->
                scope.async {
                    withQuicConnection(
                        "127.0.0.1",
                        port,
                        options = suite.options,
                        timeout = 15.seconds.scaled,
                    ) {
                        val stream = openStream()
                        val echoed = suite.echoExact(stream, "conn-$i")
                        stream.close()
                        echoed
                    }
                }
            }
        // awaitAll fails as soon as any connection fails, so one broken handshake or echo aborts
        // the test instead of leaving the others to be checked. Results keep launch order, so
        // index i matches payload "conn-$i".
        val results = deferreds.awaitAll()
        results.forEachIndexed { i, echoed ->
            assertEquals("conn-$i", echoed, "connection $i did not round-trip under concurrency")
        }
    } finally {
        // The server loop never ends on its own; cancelling it in finally stops accepting
        // connections even when an assertion or timeout throws.
        serverJob.cancel()
    }
}
