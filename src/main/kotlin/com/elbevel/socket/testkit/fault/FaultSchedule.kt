package com.elbevel.socket.testkit.fault

/**
 * An immutable, replayable fault plan for a single connection. Constructed via the [invoke]
 * DSL. [CLEAN] is the zero-fault default.
 */
class FaultSchedule internal constructor(
    val faults: List<ScheduledFault>,
    val termination: Termination,
    val seed: Long,
) {
    /**
     * True when there is nothing to apply.
     */
    val isClean: Boolean
        get() = faults.isEmpty() && termination is Termination.None

    /**
     * Two schedules are equal only when faults, termination and seed all match, since the seed is
     * part of what makes a plan replayable.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is FaultSchedule &&
                faults == other.faults &&
                termination == other.termination &&
                seed == other.seed)

    /**
     * Combines the same three fields as equals, in the same order, so equal schedules hash alike.
     */
    override fun hashCode(): Int {
        var result = faults.hashCode()
        result = 31 * result + termination.hashCode()
        result = 31 * result + seed.hashCode()
        return result
    }

    override fun toString(): String =
        "FaultSchedule(seed=$seed, faults=$faults, termination=$termination)"

    /**
     * CLEAN uses DEFAULT_SEED, so a DSL schedule with no rules and the default seed equals CLEAN.
     */
    companion object {
        /** The deterministic default seed. */
        const val DEFAULT_SEED: Long = 0x5EED_C0DEL

        /** The zero-fault default — [FaultSchedule.isClean] is `true`. */
        val CLEAN: FaultSchedule = FaultSchedule(emptyList(), Termination.None, DEFAULT_SEED)

        /**
         * Build a [FaultSchedule] via a DSL lambda. The [seed] defaults to [DEFAULT_SEED] so
         * replaying a test does not require supplying it.
         *
         * ```kotlin
         * val schedule = FaultSchedule {
         *     delay(50.milliseconds)
         *     drop(nth = 2)
         *     duplicate(nth = 3)
         *     corrupt(nth = 4)
         *     reorder(window = 3)
         *     blackholeFrom(nth = 10)
         *     resetAfter(units = 5)
         * }
         * ```
         */
        operator fun invoke(
            seed: Long = DEFAULT_SEED,
            build: FaultScheduleBuilder.() -> Unit,
        ): FaultSchedule = FaultScheduleBuilder(seed).apply(build).build()
    }
}
