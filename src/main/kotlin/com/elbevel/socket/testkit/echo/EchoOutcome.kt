package com.elbevel.socket.testkit.echo

import kotlin.time.Duration

/** What deadline scoring said about one completed exchange. */
sealed interface EchoOutcome {
    /** The exchange's position in the stream. */
    val seq: Int

    /** Measured round trip. */
    val roundTrip: Duration

    /** The log line for this outcome. */
    fun line(owedBytes: Int): String

    /** The echo arrived within the deadline. */
    data class OnTime(
        override val seq: Int,
        override val roundTrip: Duration,
    ) : EchoOutcome {
        /**
         * Only the round trip is logged here; owedBytes comes from the caller, not the outcome.
         */
        override fun line(owedBytes: Int): String = "ECHO-OK seq=$seq rtt=${roundTrip.inWholeMilliseconds}ms pending=${owedBytes}B"
    }

    /** The echo arrived past the deadline. */
    data class Late(
        override val seq: Int,
        override val roundTrip: Duration,
        val deadline: Duration,
    ) : EchoOutcome {
        /**
         * Lateness is roundTrip minus deadline, in whole milliseconds: rtt 350ms against a 200ms
         * deadline logs late=+150ms. The plus sign is literal text, so a non-positive difference
         * would print as "+-".
         */
        override fun line(owedBytes: Int): String =
            "ECHO-LATE seq=$seq rtt=${roundTrip.inWholeMilliseconds}ms late=+${(roundTrip - deadline).inWholeMilliseconds}ms " +
                "deadline=${deadline.inWholeMilliseconds}ms pending=${owedBytes}B"
    }
}
