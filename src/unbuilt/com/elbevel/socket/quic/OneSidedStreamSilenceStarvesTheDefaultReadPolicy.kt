package com.elbevel.socket.quic

import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.freeIfNeeded
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/**
 * The server writes once and then goes silent, while the client reads with the stream's
 * default read policy ([com.elbevel.buffer.flow.ReadPolicy.Bounded]`(15.seconds)`).
 * Keepalive is enabled ([QuicIdleTimeoutTestSuite.STREAM_SILENCE_KEEPALIVE_INTERVAL]), so the
 * connection's idle timer keeps getting reset and the *connection* stays healthy, but the
 * *stream*'s own deadline still fires independently and starves the reader.
 */
internal suspend fun QuicIdleTimeoutTestSuite.oneSidedStreamSilenceStarvesTheDefaultReadPolicy(
    scope: CoroutineScope,
) {
    // Keepalive is switched on so the connection outlives the silence; only the stream-level
    // deadline can end the second read.
    val opts =
        options(QuicIdleTimeoutTestSuite.STREAM_SILENCE_IDLE_TIMEOUT).copy(
            keepAliveInterval = QuicIdleTimeoutTestSuite.STREAM_SILENCE_KEEPALIVE_INTERVAL,
        )
    withQuicServer(0, tlsConfig = testTlsConfig(), options = opts) {
        val serverJob =
            scope.launch {
                writeOnceThenGoSilent(this@withQuicServer)
            }
        try {
            withLiveQuicConnection(
                "127.0.0.1",
                port,
                opts,
                liveSwitchTimeout = (QuicIdleTimeoutTestSuite.STREAM_SILENCE_WAIT + 15.seconds).scaled,
                deadCode = "stream-silence connection never came up live",
            ) { confirmLive ->
                // The first read waits for the server's single write with an explicit deadline;
                // the second read relies on the stream's default read policy.
                val stream = openStream()
                writeString(stream, "hello")
                // An explicit timeout keeps this read from depending on the default policy the
                // second read is testing.
                val first = stream.read(timeout = 5.seconds.scaled)
                assertTrue(first is ReadResult.Data, "expected the server's first write, got $first")
                first.data.freeIfNeeded()
                // Marking the connection live only after real data arrives proves the later
                // failure is not a connection that never came up.
                confirmLive()
                // The stream's default read deadline fires while keepalive keeps the connection's
                // idle timer reset, so a normal return here means the stream deadline is no longer
                // enforced separately from the connection.
                assertFailsWith<TimeoutCancellationException>(
                    "expected the default Bounded(15s) stream readPolicy to starve this read while the connection itself stayed healthy " +
                        "(keepalive kept its idle timer reset) — if this doesn't throw, the stream-level deadline stopped being enforced " +
                        "independently of the connection's idle timer",
                ) {
                    stream.read()
                }
            }
        } finally {
            // The server coroutine runs in the outer scope, so it is cancelled here even when an
            // assertion throws.
            serverJob.cancel()
        }
    }
}
