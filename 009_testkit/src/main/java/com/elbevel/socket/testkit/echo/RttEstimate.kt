package com.elbevel.socket.testkit.echo

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Smoothed RTT estimator (RFC 6298 update rules), as a sealed two-state value so the
 * pre-first-sample case is named.
 *
 * [Unsampled] is the state before any round trip completes: SRTT is seeded to [INITIAL_RTT]
 * and RTTVAR to half of it, and the first measured sample initialises the estimate.
 */
public sealed interface RttEstimate {
    /**
     * Before any sample, the seeds give a timeout of 333 + 666 + 25 = 1024 ms.
     */
    public val smoothed: Duration
    public val variance: Duration

    /** Fold [sample] in, returning the new [Sampled] estimate. */
    public fun with(sample: Duration): Sampled

    /**
     * Timeout for one outstanding probe: the smoothed RTT plus four times the
     * variance (at least the clock granularity), plus the fixed max ack delay.
     */
    public val probeTimeout: Duration
        get() = smoothed + maxOf(variance * 4, GRANULARITY) + MAX_ACK_DELAY

    public data object Unsampled : RttEstimate {
        /**
         * Initial seed, replaced by the first measured sample.
         */
        public override val smoothed: Duration = INITIAL_RTT
        public override val variance: Duration = INITIAL_RTT / 2

        /**
         * The first sample sets SRTT to the sample and RTTVAR to half of it, discarding the seed:
         * a 100 ms sample gives 100 ms and 50 ms.
         */
        public override fun with(sample: Duration): Sampled = Sampled(sample, sample / 2)

        override fun toString(): String = "Unsampled"
    }

    public data class Sampled(
        override val smoothed: Duration,
        override val variance: Duration,
    ) : RttEstimate {
        /**
         * Each sample moves SRTT by one eighth and RTTVAR by one quarter; both use the old SRTT,
         * so the deviation is taken before smoothing.
         */
        public override fun with(sample: Duration): Sampled =
            Sampled(
                smoothed = (smoothed * 7 / 8) + (sample / 8),
                variance = (variance * 3 / 4) + ((smoothed - sample).absoluteValue / 4),
            )
    }

    public companion object {
        /** SRTT is seeded to 333 ms before any sample. */
        public val INITIAL_RTT: Duration = 333.milliseconds

        /** Clock granularity — lower bound for 4× RTTVAR. */
        public val GRANULARITY: Duration = 1.milliseconds

        /** A fixed allowance for the peer's delayed acks. */
        public val MAX_ACK_DELAY: Duration = 25.milliseconds
    }
}
