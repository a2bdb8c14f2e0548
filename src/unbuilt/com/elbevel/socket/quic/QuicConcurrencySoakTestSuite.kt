/*
 * Runs two QUIC scenarios against a local echo server bound to an OS-assigned port: many client
 * connections at once, and one long-lived stream reused for repeated echoes. Each test launches
 * the server's accept loop as a child job, drives clients inside withQuicServer's body, and
 * cancels that job on both the success and failure paths. An EchoOwnershipLedger is shared with
 * echoEveryStream and checked only after the enclosing coroutineScope has completed.
 */
package com.elbevel.socket.quic

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Concurrency and soak scenarios against a local QUIC echo server.
 *
 *  - 24 concurrent connections, each echoing one payload.
 *  - a sustained 128-round echo loop on one stream.
 *
 * Every round-trip is asserted, and the server's [EchoOwnershipLedger] must report no leaks
 * once the server has been torn down.
 */
@Suppress("TooManyFunctions") // one @Test per concurrency/stress/soak scenario
abstract class QuicConcurrencySoakTestSuite(
    factory: QuicFactory,
) : QuicCrossPlatformTestSuite(factory) {

    @Test
    fun manyConnectionsHighConcurrencyRoundTrip() =
        runQuicTest {
            withDiffDebug("manyConnectionsHighConcurrency", { "scale=${testTimeScale()} connections=24" }) {
                val serverLedger = EchoOwnershipLedger()
                coroutineScope {
                    withQuicServer(
                        port = 0,
                        tls = testTlsConfig(),
                        connectionOptions = options,
                        body = {
                            val serverJob = launch { connections { echoEveryStream(serverLedger) } }
                            try {
                                // All 24 async blocks run at once. awaitAll returns results in the
                                // order they were launched, so index i still matches "hi-conn-$i"
                                // however the connections finish, and the first failure is
                                // rethrown from awaitAll.
                                val results = (0 until 24).map { i ->
                                    async {
                                        // Port 0 lets the OS choose the port, so the client reads
                                        // the bound port back from the server; the !! throws a
                                        // NullPointerException if localPort() returns null.
                                        withQuicConnection(localPort()!!, testTlsConfig(), options) {
                                            val stream = openStream()
                                            val echoed = echoExact(stream, "hi-conn-$i")
                                            stream.close()
                                            echoed
                                        }
                                    }
                                }.awaitAll()
                                results.forEachIndexed { i, echoed ->
                                    assertEquals("hi-conn-$i", echoed, "connection $i did not round-trip at high concurrency")
                                }
                            } catch (e: Throwable) {
                                // Cancelling the accept loop before rethrowing means the scope
                                // does not keep waiting on the launched server job while the error
                                // propagates.
                                serverJob.cancel()
                                throw e
                            }
                            serverJob.cancel()
                        },
                    )
                }
                // Fails if any tracked echo outlived its server's teardown.
                serverLedger.assertNoLeaks("manyConnectionsHighConcurrencyRoundTrip")
            }
        }

    @Test
    fun sustainedEchoLoopHasNoPerOperationLeak() =
        runQuicTest {
            val serverLedger = EchoOwnershipLedger()
            coroutineScope {
                withQuicServer(
                    port = 0,
                    tls = testTlsConfig(),
                    connectionOptions = options,
                    body = {
                        val serverJob = launch { connections { echoEveryStream(serverLedger) } }
                        try {
                            withQuicConnection(localPort()!!, testTlsConfig(), options) {
                                // One stream reused for every round.
                                val stream = openStream()
                                // The 128 rounds run one after another on the same stream. Each
                                // round's payload is unique, so an echo left over from an earlier
                                // round fails the assertion.
                                for (round in 0 until 128) {
                                    assertEquals("round-$round", echoExact(stream, "round-$round"), "soak round $round did not round-trip")
                                }
                                stream.close()
                            }
                        } catch (e: Throwable) {
                            serverJob.cancel()
                            throw e
                        }
                        serverJob.cancel()
                    },
                )
            }
            // This runs only after coroutineScope returns, so the server job and withQuicServer
            // have both finished before leaks are judged.
            serverLedger.assertNoLeaks("sustainedEchoLoopHasNoPerOperationLeak")
        }
}
