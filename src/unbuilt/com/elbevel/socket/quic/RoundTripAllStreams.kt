package com.elbevel.socket.quic

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlin.test.assertEquals

/**
 * Open 64 streams concurrently and round-trip a tagged payload on each,
 * asserting that every stream echoes its own payload back.
 */
suspend fun QuicScope.roundTripAllStreams(suite: QuicConcurrencySoakTestSuite) {
    val n = 64
    // All 64 coroutines start before any is awaited, so the streams really are open concurrently.
    val results = (0 until n).map { i ->
        async {
            val s = openStream()
            // The index in the tag lets a crossed reply show which stream got another's data.
            val echoed = suite.echoExact(s, "hi-stream-$i")
            s.close()
            echoed
        }
    }.awaitAll()
    // Checked only after every stream finishes, so one mismatch doesn't cancel the rest.
    results.forEachIndexed { i, echoed ->
        assertEquals("hi-stream-$i", echoed, "stream $i did not round-trip at high concurrency")
    }
}
