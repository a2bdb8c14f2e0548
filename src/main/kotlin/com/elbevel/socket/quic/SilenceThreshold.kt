package com.elbevel.socket.quic

import kotlin.time.Duration

/**
 * How a connection decides its path has gone silent.
 *
 * A threshold is a conjunction of [expiries] and a [silence] floor, plus an independent [patience]
 * cap that condemns the path on silence alone. [patience] defaults to [SILENT_PATH_PATIENCE] and
 * must leave room above the floor.
 */
class SilenceThreshold internal constructor(
    val expiries: Long,
    val silence: Duration,
    val patience: Duration,
) {
    init {
        if (expiries < 1L) {
            throw InvalidSilenceThreshold(InvalidSilenceThreshold.Problem.NotEnoughExpiries, "$expiries")
        }
        if (silence <= Duration.ZERO) {
            throw InvalidSilenceThreshold(InvalidSilenceThreshold.Problem.NoTimeFloor, "$silence")
        }
        // Patience must exceed the floor: equal or smaller would let patience fire before the
        // floor could ever matter.
        if (patience <= silence) {
            throw InvalidSilenceThreshold(InvalidSilenceThreshold.Problem.PatienceUnderFloor, "$patience <= $silence")
        }
    }

    /**
     * Used when no patience is given, so SILENT_PATH_PATIENCE must exceed the silence floor or
     * construction throws.
     */
    private constructor(
        expiries: Long,
        silence: Duration,
    ) : this(expiries, silence, SILENT_PATH_PATIENCE)

    /**
     * With zero unanswered expiries nothing is declared. Otherwise the condition is met once
     * [silentFor] reaches [patience], or once at least [expiries] timers went unanswered and
     * [silentFor] has reached the [silence] floor.
     */
    fun isMetBy(
        unansweredExpiries: Long,
        silentFor: Duration,
    ): Boolean =
        when {
            // Without any unanswered expiry the path is never condemned, however long it has been
            // silent.
            unansweredExpiries < 1L -> false
            // Patience wins on silence alone: with expiries 3, one unanswered expiry and silentFor
            // equal to patience, this returns true.
            silentFor >= patience -> true
            else -> unansweredExpiries >= expiries && silentFor >= silence
        }
}
