package com.elbevel.socket.testkit.fault

/** One rule of a [FaultSchedule]: apply [fault] to the user writes that [selector] picks. */
data class ScheduledFault(
    val selector: UnitSelector,
    val fault: Fault,
)
