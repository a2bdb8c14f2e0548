package com.elbevel.socket.testkit.echo

import kotlin.time.Duration

/** A read that has waited past its deadline. */
data class EchoOverdue(
    val seq: Int,
    val waited: Duration,
    val deadline: Duration,
) {
    /** The log line for this overdue read. */
    val line: String
        get() =
            "ECHO-OVERDUE seq=$seq waited=${waited.inWholeMilliseconds}ms deadline=" +
                "${deadline.inWholeMilliseconds}ms"
}
