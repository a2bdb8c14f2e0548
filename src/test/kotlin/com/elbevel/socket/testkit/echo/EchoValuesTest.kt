/*
 * Pins the RTT estimator's arithmetic and the exact text of echo outcome, overdue, unanswered and
 * session-end lines.
 */
package com.elbevel.socket.testkit.echo

import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import org.junit.Test

class EchoValuesTest {
    @Test
    fun rttEstimateFoldsSamples() {
        assertEquals(1024.milliseconds, RttEstimate.Unsampled.probeTimeout)
        // The first sample becomes the smoothed RTT, and half of it becomes the variation: 100 ms
        // gives 50 ms.
        val first = RttEstimate.Unsampled.with(100.milliseconds)
        assertEquals(RttEstimate.Sampled(100.milliseconds, 50.milliseconds), first)
        val second = first.with(60.milliseconds)
        // With 60 ms, the smoothed RTT is 7/8 × 100 + 1/8 × 60 = 95 ms. The variation is 3/4 × 50
        // + 1/4 × |100 − 60| = 47.5 ms.
        assertEquals(RttEstimate.Sampled(95.milliseconds, 47.5.milliseconds), second)
        // 95 + 4 × 47.5 = 285 ms, so the probe timeout adds 25 ms to that sum.
        assertEquals(310.milliseconds, second.probeTimeout)
    }

    @Test
    fun outcomesAndEndsRenderStableLines() {
        assertEquals("ECHO-OK seq=1 rtt=40ms pending=0B", EchoOutcome.OnTime(1, 40.milliseconds).line(0))
        // The late amount is the RTT minus the deadline: 350 − 200 = +150 ms.
        assertEquals(
            "ECHO-LATE seq=3 rtt=350ms late=+150ms deadline=200ms pending=12B",
            EchoOutcome.Late(3, 350.milliseconds, 200.milliseconds).line(12),
        )
        assertEquals(
            "ECHO-OVERDUE seq=4 waited=1500ms deadline=1024ms",
            EchoOverdue(4, 1500.milliseconds, 1024.milliseconds).line,
        )
        assertEquals("ECHO-UNANSWERED count=3 first=12 last=14", EchoUnanswered.Some(3, 12, 14).line)
        // Each label is the case's name, and WritesStalled adds its count in parentheses.
        assertEquals(
            listOf("PeerEndedStream", "PeerResetStream", "WritesStalled(3)", "ConnectionDead", "WalkOver", "ScopeFailed"),
            listOf(
                SessionEnd.StreamGone.PeerEndedStream,
                SessionEnd.StreamGone.PeerResetStream,
                SessionEnd.StreamGone.WritesStalled(3),
                SessionEnd.ConnectionDead,
                SessionEnd.WalkOver,
                SessionEnd.ScopeFailed,
            ).map { it.label },
        )
    }
}
