package com.elbevel.socket.testkit.fault

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A single transport fault. The variants below are the ONLY way to describe fault behaviour;
 * invalid combinations (e.g. "drop AND repeat delay") are unrepresentable.
 */
sealed interface Fault {
    /** Hold the write for [by] (± [jitter]) before delivering. */
    data class Delay(val by: Duration, val jitter: Duration = Duration.ZERO) : Fault
    /** Discard the write entirely. */
    data object Drop : Fault
    /** Deliver a second copy after [spacing]. */
    data class Duplicate(val spacing: Duration = 1.toDuration(DurationUnit.MILLISECONDS)) : Fault
    /** XOR [flipMask] into the byte at [offset]. */
    data class Corrupt(val offset: Int, val flipMask: Int) : Fault {
        /**
         * Validated at construction so a bad offset or mask fails when the schedule is built, not
         * while a write is being mutated.
         */
        init {
            require(offset >= 0) { "Corrupt.offset must be >= 0, was $offset" }
            // The mask is XORed into a single byte, so only 0..0xFF is accepted; 0 is allowed and
            // leaves the byte unchanged.
            require(flipMask in 0..0xFF) {
                "Corrupt.flipMask must be a byte in 0..0xFF, was $flipMask"
            }
        }
    }
    /** Reorder units, holding up to [maxHoldSlots] slots. */
    data class Reorder(val maxHoldSlots: Int) : Fault {
        /**
         * Zero slots is accepted, meaning nothing is held back.
         */
        init {
            require(maxHoldSlots >= 0) {
                "Reorder.maxHoldSlots must be >= 0, was $maxHoldSlots"
            }
        }
    }
}
