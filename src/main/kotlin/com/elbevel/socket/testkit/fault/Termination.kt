package com.elbevel.socket.testkit.fault

/** How a [FaultSchedule] ends the connection, if it does. */
sealed interface Termination {
    /** The schedule never ends the connection. */
    data object None : Termination

    /** Reset the connection after [units] user-write calls. */
    data class ResetAfterUnits(val units: Int) : Termination
}
