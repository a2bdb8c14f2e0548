package com.elbevel.socket.quic

import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeout

/**
 * The `streams()` Flow must complete when the connection idles out
 * instead of hanging. Fails if the collector has not finished within
 * the (scaled) 15 second timeout.
 */
suspend fun QuicServerLifecycleTestSuite.streamsFlowCompletesWhenConnectionCloses(quic: QuicScope) {
        // Open a stream and write to it so the server's `acceptStream()`
        // returns.
        val stream = quic.openStream()
        // Opening alone is not enough; the write is what lets the server's acceptStream() return.
        stream.writeString("hi")

        // Collect streams(), closing each stream it sees; the flow must
        // complete once the connection goes away.
        var completed = false
        // The 15 second budget is scaled, so the wait can grow where the test environment calls
        // for it.
        withTimeout(15.seconds.scaled) {
            quic
                .streams()
                .collect { incoming ->
                    // Close failures are ignored.
                    runCatching { incoming.close() }
                }
            // Reached only if collect returns normally; a hang makes withTimeout throw before this
            // line, so the assertion below is never reached.
            completed = true
        }
        assertTrue(
            completed,
            "streams() must complete when the connection idles out, not hang",
        )
    }
