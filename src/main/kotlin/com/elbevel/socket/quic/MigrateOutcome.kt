package com.elbevel.socket.quic

/** What quiche did with a switch of the active path. */
sealed interface MigrateOutcome {
    /** The connection now sends on the new path, with the destination connection id numbered [dcidSeq]. */
    data class Migrated(val dcidSeq: Long) : MigrateOutcome

    /** quiche refused the switch with [code]. */
    data class Rejected(val code: Int) : MigrateOutcome
}
