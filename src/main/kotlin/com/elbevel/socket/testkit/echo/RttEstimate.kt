package com.elbevel.socket.testkit.echo

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * A round-trip-time estimate: a [smoothed] RTT and a [variance] (RTTVAR), updated in the
 * style of the TCP/QUIC smoothed-RTT estimator (RFC 6298 update rules).
 */
sealed interface RttEstimate {
    /** Smoothed round-trip time (SRTT). */
    val smoothed: Duration

    /** RTT variance (RTTVAR). */
    val variance: Duration

    /** Fold one [sample] into the estimate. */
    fun with(sample: Duration): Sampled

    /**
     * No sample observed yet. [smoothed] is the [INITIAL_RTT] guess and [variance] is half
     * of it; the first [with] replaces both with values derived from the sample.
     */
    data object Unsampled : RttEstimate {
        override val smoothed: Duration = INITIAL_RTT
        override val variance: Duration = INITIAL_RTT / 2

        /**
         * The first sample is taken whole as SRTT with half of it as RTTVAR, so 100ms gives
         * smoothed 100ms and variance 50ms; the initial guess is discarded.
         */
        override fun with(sample: Duration): Sampled = Sampled(smoothed = sample, variance = sample / 2)
    }

    /**
     * At least one sample observed. Carries the [variance] (RTTVAR) explicitly alongside
     * [smoothed] (SRTT), since it cannot be derived from the smoothed value alone.
     */
    data class Sampled(
        override val smoothed: Duration,
        override val variance: Duration,
    ) : RttEstimate {
        override fun with(sample: Duration): Sampled {
            // RTTVAR/SRTT moving averages with factors 1/4 and 1/8, using integer duration division.
            val newVariance = (variance * 3) / 4 + (smoothed - sample).absoluteValue / 4
            // The same 60ms sample moves smoothed to 87.5ms + 7.5ms = 95ms.
            val newSmoothed = (smoothed * 7) / 8 + sample / 8
            return Sampled(smoothed = newSmoothed, variance = newVariance)
        }
    }

    /**
     * The probe timeout: [smoothed] plus four times the [variance] (at least [GRANULARITY])
     * plus [MAX_ACK_DELAY].
     */
    val probeTimeout: Duration
        get() = smoothed + maxOf(variance * 4, GRANULARITY) + MAX_ACK_DELAY

    /**
     * With no samples the probe timeout is 333ms + 666ms + 25ms = 1024ms.
     */
    companion object {
        /** The RTT guess used before any sample. */
        val INITIAL_RTT: Duration = 333.milliseconds

        /**
         * The timer granularity: the lower bound of the variance term of the probe timeout,
         * so a zero variance does not shrink the timeout below timer jitter.
         */
        val GRANULARITY: Duration = 1.milliseconds

        /**
         * The maximum delay before a pong acknowledges a ping; the probe timeout adds it
         * unconditionally.
         */
        val MAX_ACK_DELAY: Duration = 25.milliseconds
    }
}
