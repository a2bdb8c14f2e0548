package com.elbevel.socket

/**
 * The number line of recorded conclusions. Zero ([None]) is the baseline opening; each recorded
 * conclusion advances the mark by one plus the number of observations known to have gone missing.
 * A consumer that last held mark `n` can tell how many conclusions it missed from the next mark
 * it receives.
 */
@JvmInline
public value class ObservationSequence(public val value: Long) : Comparable<ObservationSequence> {
    /**
     * Ordering is by raw value only; sequences from recordAfterGap jump ahead but stay comparable.
     */
    public override operator fun compareTo(other: ObservationSequence): Int = value.compareTo(other.value)

    /** The mark a next conclusion stamps. */
    public fun next(): ObservationSequence = ObservationSequence(value + 1)

    /**
     * Conclusions between [previous] and this mark that were never witnessed: zero when this is the
     * next consecutive conclusion after [previous].
     */
    public fun droppedSince(previous: ObservationSequence): Long = value - previous.value - 1

    /**
     * None is zero, so the first contiguous conclusion is 1 and droppedSince(None) of it is 0.
     */
    public companion object {
        public val None: ObservationSequence = ObservationSequence(0)
    }
}
