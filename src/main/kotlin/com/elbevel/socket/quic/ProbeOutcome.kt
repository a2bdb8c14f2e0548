package com.elbevel.socket.quic

/** What quiche did with a path probe. */
sealed interface ProbeOutcome {
    /** The probe went out on the destination connection id numbered [dcidSeq]. */
    data class Probing(val dcidSeq: Long) : ProbeOutcome

    /** quiche refused the probe with [code]. */
    data class Rejected(val code: Int) : ProbeOutcome
}
