/*
 * Runs a 64-stream echo round trip over one QUIC connection to a local server, then checks the
 * echoes and the server's ledger. The server job records into the ledger while the client echoes
 * on every stream concurrently through echoOnStream. Any failure prints a debug line and is
 * rethrown.
 */
package com.elbevel.socket.quic

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * High-concurrency smoke: 64 concurrent streams sharing one connection, each independently
 * echoing a unique string. Diff-tagged.
 */
internal suspend fun QuicConcurrencySoakTestSuite.manyConcurrentStreamsHighConcurrencyRoundTrip() = try {
        // Shared with the server handler and checked only after the outer coroutineScope has
        // finished.
        val serverLedger = EchoOwnershipLedger()
        coroutineScope {
            withQuicServer(port = 0, tlsConfig = testTlsConfig(), options = options) {
                val serverJob = launch {
                    connections(serverConnectionHandler(serverLedger))
                }
                try {
                    withQuicConnection(
                        "127.0.0.1",
                        port,
                        options,
                        timeout = 20.seconds.scaled,
                    ) {
                        val streamCount = 64
                        // awaitAll keeps list order, so results[i] matches "stream-i" whatever
                        // order the streams complete in.
                        val results = coroutineScope {
                            (0 until streamCount)
                                .map { i -> async { echoOnStream(this@withQuicConnection, i) } }
                                .awaitAll()
                        }
                        results.size shouldBe streamCount
                        results.forEachIndexed { i, echoed -> echoed shouldBe "stream-$i" }
                    }
                } finally {
                    // Without this cancel, the launched server loop would keep the coroutineScope
                    // at 30 from returning.
                    serverJob.cancel()
                }
            }
        }
        serverLedger.assertNoLeaks("manyConcurrentStreamsHighConcurrencyRoundTrip")
    } catch (t: Throwable) {
        // The original throwable is rethrown unchanged after this line is printed.
        println("DIFF-DEBUG manyConcurrentStreamsHighConcurrency scale=${testTimeScale()} streams=64")
        throw t
    }
