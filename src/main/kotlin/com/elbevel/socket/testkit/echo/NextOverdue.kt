package com.elbevel.socket.testkit.echo

import kotlin.time.Duration

/**
 * When the next outstanding probe expires.
 *
 * Sealed: there either exists a deadline ([At]) or nothing is outstanding ([None]).
 */
public sealed interface NextOverdue {
    /** Nothing outstanding — there is no overdue time. */
    public data object None : NextOverdue

    /** The expiry time of the next outstanding probe. */
    public data class At(val at: Duration) : NextOverdue
}
