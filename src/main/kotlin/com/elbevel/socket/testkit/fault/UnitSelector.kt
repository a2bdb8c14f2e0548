package com.elbevel.socket.testkit.fault

/** Which units (user-write calls) a [ScheduledFault] applies to. */
sealed interface UnitSelector {
    /** Every unit. */
    data object All : UnitSelector

    /** The [nth] unit only. */
    data class Index(val nth: Int) : UnitSelector

    /** Every [n]-th unit, starting at [offset]. */
    data class Every(val n: Int, val offset: Int) : UnitSelector

    /** Each unit independently with [probability], drawn from the schedule's seed. */
    data class Probabilistic(val probability: Double) : UnitSelector

    /** The [nth] unit and every one after it. */
    data class From(val nth: Int) : UnitSelector
}
