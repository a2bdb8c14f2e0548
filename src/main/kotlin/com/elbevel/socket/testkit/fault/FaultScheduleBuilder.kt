package com.elbevel.socket.testkit.fault

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * DSL receiver for [FaultSchedule]. No escape hatch; arbitrary [Fault] instances cannot be
 * constructed here.
 */
class FaultScheduleBuilder internal constructor(private val seed: Long) {

    /**
     * Rules are kept in call order; build copies them, so later calls on this builder never change
     * a schedule already built.
     */
    private val rules = mutableListOf<ScheduledFault>()
    /**
     * Only one termination is held; a later resetAfter call replaces an earlier one.
     */
    private var termination: Termination = Termination.None

    // ── Delay ─────────────────────────────────────────────────────────────

    /** Hold every unit for [by] (± [jitter]) before delivery. [jitter] defaults to zero. */
    fun delay(by: Duration, jitter: Duration = Duration.ZERO) {
        // Each call appends another rule rather than replacing one, so calling delay twice leaves
        // two Delay rules.
        rules += ScheduledFault(UnitSelector.All, Fault.Delay(by, jitter))
    }

    // ── Drop ──────────────────────────────────────────────────────────────

    /** Discard the [nth]-th user-write call. */
    fun drop(nth: Int) {
        rules += ScheduledFault(UnitSelector.Index(nth), Fault.Drop)
    }

    /**
     * Discard every [n]-th user-write call starting at [offset].
     */
    fun dropEvery(n: Int, offset: Int = 0) {
        // With n = 3 and offset = 1, the Every selector is given both values as passed; neither is
        // checked here.
        rules += ScheduledFault(UnitSelector.Every(n, offset), Fault.Drop)
    }

    /** Discard each write independently with [probability]. */
    fun drop(probability: Double) {
        // Probability is passed through unchecked; the seed given to the builder travels with the
        // schedule.
        rules += ScheduledFault(UnitSelector.Probabilistic(probability), Fault.Drop)
    }

    // ── Duplicate ─────────────────────────────────────────────────────────

    /** Deliver the [nth]-th write, then a second copy [spacing] later. */
    fun duplicate(nth: Int, spacing: Duration = 1.toDuration(DurationUnit.MILLISECONDS)) {
        rules += ScheduledFault(UnitSelector.Index(nth), Fault.Duplicate(spacing))
    }

    // ── Corrupt ───────────────────────────────────────────────────────────

    /**
     * XOR [flipMask] into byte [offset] of the [nth]-th write.
     * [offset] defaults to `0`.
     */
    fun corrupt(nth: Int, offset: Int = 0, flipMask: Int = 0xFF) {
        // Fault.Corrupt's init runs here, so a negative offset or a mask outside 0..0xFF throws
        // from the DSL call.
        rules += ScheduledFault(UnitSelector.Index(nth), Fault.Corrupt(offset, flipMask))
    }

    // ── Reorder ───────────────────────────────────────────────────────────

    /**
     * Reorder every unit, holding up to [window] slots.
     */
    fun reorder(window: Int) {
        // A negative window throws from Fault.Reorder's init.
        rules += ScheduledFault(UnitSelector.All, Fault.Reorder(window))
    }

    // ── Terminal events ────────────────────────────────────────────────────

    /** From [nth] onward, discard every user write. */
    fun blackholeFrom(nth: Int) {
        // Expressed as a Drop rule over a From selector, not as a Termination, so it does not
        // affect isClean the way resetAfter does.
        rules += ScheduledFault(UnitSelector.From(nth), Fault.Drop)
    }

    /** After [units] user-write calls, reset the connection. */
    fun resetAfter(units: Int) {
        termination = Termination.ResetAfterUnits(units)
    }

    /**
     * The rule list is snapshotted with toList.
     */
    internal fun build(): FaultSchedule = FaultSchedule(rules.toList(), termination, seed)
}
