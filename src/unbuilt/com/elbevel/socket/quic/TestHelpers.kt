/*
 * Helpers for QUIC tests that run connection code under wall-clock deadlines stretched by a shared
 * time scale. Connection helpers wrap withQuicConnection: one retries attempts that wedge before
 * the session confirms the connection is live, and one records trace lines and reports them only
 * when the connection fails. Polling waits and failure paths end in AssertionError with a reason
 * message.
 */
package com.elbevel.socket.quic

import com.elbevel.socket.quic.trace.QuicTraceCapture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.test.runTest
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

fun runQuicTest(
    timeout: Duration = 15.seconds,
    block: suspend CoroutineScope.() -> Unit,
) {
    val scaled = timeout.scaled
    // The outer runTest gets 15 more scaled seconds, so the inner withTimeout expires first and
    // its failure is the one reported; the default 15s at scale 2 gives 30s inner and 60s outer.
    runTest(timeout = scaled + 15.seconds.scaled) {
        // Dispatchers.Default runs the block on real threads, so timeouts use wall-clock time
        // rather than runTest's virtual time.
        withContext(Dispatchers.Default) { withTimeout(scaled) { block() } }
    }
}

fun testTimeScale(): Double = com.elbevel.socket.testkit.testTimeScale()

/**
 * For example, 15.seconds at a scale of 2.0 becomes 30 seconds.
 */
val Duration.scaled: Duration get() = this * testTimeScale()

/** Runs [block]; if it throws, prints [label] and the lazily built [context] before rethrowing. */
inline fun <T> withDiffDebug(
    label: String,
    context: () -> String,
    block: () -> T,
): T {
    try {
        return block()
    } catch (t: Throwable) {
        println("DIFF-DEBUG $label ${context()}")
        throw t
    }
}

/** Aborts the current attempt inside [withLiveQuicConnection] so a fresh connection is tried. */
fun retryConnection(): Nothing = throw RetryConnectionException()

suspend fun withLiveQuicConnection(
    hostname: String,
    port: Int,
    quicOptions: QuicOptions,
    timeout: Duration,
    attempts: Int = 4,
    reason: String = "connection never came up live (drain-storm wedge)",
    session: suspend QuicScope.(confirmLive: () -> Unit) -> Unit,
) {
    var lastWedge: Throwable? = null
    repeat(attempts) {
        // This is reset for each attempt and set when the session calls its confirmLive callback.
        var confirmed = false
        try {
            withQuicConnection(hostname, port, quicOptions, timeout = timeout) {
                session { confirmed = true }
            }
            // Returns from the whole function on the first successful attempt.
            return
        } catch (wedge: RetryConnectionException) {
            lastWedge = wedge
        } catch (wedge: TimeoutCancellationException) {
            // A timeout after confirmation is a real failure and is not retried.
            if (confirmed) throw wedge
            lastWedge = wedge
        } catch (wedge: QuicCloseException) {
            // Only a local HandshakeTimeout close that happens before confirmation is retried; any
            // other close propagates.
            val preConfirmationHandshakeTimeout = confirmed == false &&
                (wedge.closeReason as? QuicCloseReason.ByLocal)?.error is QuicError.HandshakeTimeout
            if (preConfirmationHandshakeTimeout) {
                lastWedge = wedge
            } else {
                throw wedge
            }
        }
    }
    // If attempts is 0, the cause is null.
    throw AssertionError("$reason after $attempts attempts", lastWedge)
}


suspend fun withTracedQuicConnection(
    hostname: String,
    port: Int,
    quicOptions: QuicOptions,
    timeout: Duration,
    label: String,
    block: suspend QuicScope.() -> Unit,
) {
    // Unlimited capacity lets trySend in the trace callback buffer every line.
    val traceLines = Channel<String>(capacity = Channel.UNLIMITED)
    val traced = quicOptions.copy(
        trace = QuicTraceCapture { line -> traceLines.trySend(line.toString()) },
    )
    val threw: Throwable = try {
        withQuicConnection(hostname, port, traced, timeout = timeout.scaled, block = block)
        // On success the captured trace is discarded.
        return
    } catch (t: Throwable) {
        t
    }
    // After close, tryReceive drains the buffered lines and then fails, which ends the loop.
    traceLines.close()
    val captured = mutableListOf<String>()
    while (true) captured.add(traceLines.tryReceive().getOrNull() ?: break)
    throw AssertionError(
        "$label: QUIC connection failed (scale=${testTimeScale()}, budget=${timeout.scaled}). " +
            "Captured ${captured.size} trace lines:\n" +
            captured.joinToString("\n").ifEmpty { "(no trace lines recorded before failure)" },
        threw,
    )
}


suspend fun awaitUntil(
    timeout: Duration,
    reason: String,
    predicate: () -> Boolean,
) {
    try {
        withTimeout(timeout) {
            // The predicate is rechecked after each yield with no delay, and timeout is used
            // unscaled.
            while (!predicate()) yield()
        }
    } catch (tc: TimeoutCancellationException) {
        throw AssertionError("awaitUntil($timeout) timed out: $reason")
    }
}
