/*
 * Starts an echo server, then opens 500 client connections one after another, each sending "hi-i"
 * on its own stream and keeping the echo. The replies are checked for count, order and
 * distinctness. The server's ledger is checked for leaks only after the server scope has closed.
 */
package com.elbevel.socket.quic

import io.kotest.assertions.withClue
import io.kotest.matchers.shouldBe
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

suspend fun QuicConcurrencySoakTestSuite.manyConnectionsConcurrentlyRoundTrip() {
    val serverLedger = EchoOwnershipLedger()
    coroutineScope {
        withQuicServer(0, tls = testTlsConfig(), options = options) {
            // Serve from the enclosing scope so the client side below can run alongside it.
            val serverJob = launch { connections { echoEveryStream(this, ledger = serverLedger) } }

            // 500 sequential round trips, one connection each.
            val replies = ArrayList<String>(500)
            repeat(500) { i ->
                val reply = withQuicConnection("127.0.0.1", port, options, timeout = 25.seconds.scaled) {
                    val s = openStream()
                    val r = echoExact(s, "hi-$i")
                    s.close()
                    r
                }
                replies += reply
            }
            // Stops the accept loop so the enclosing coroutineScope can finish, since it would
            // otherwise keep waiting on this launched job.
            serverJob.cancel()

            withClue("all 500 connections produced distinct echoes of their own payload") {
                // The size check comes before the indexed loop. Once every index matches its own
                // payload, the distinct count of 500 follows.
                replies.size shouldBe 500
                for (i in 0 until 500) {
                    replies[i] shouldBe "hi-$i"
                }
                replies.toHashSet().size shouldBe 500
            }
        }
    }
    serverLedger.assertNoLeaks("manyConnectionsConcurrentlyRoundTrip")
}
