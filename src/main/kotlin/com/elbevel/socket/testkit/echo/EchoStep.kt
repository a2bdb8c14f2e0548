package com.elbevel.socket.testkit.echo

import kotlin.time.Duration

/** What the caller of the echo loop does next. */
sealed interface EchoStep {
    /** The session ended with [end]; reconnect after [backoff]. */
    data class Reconnect(
        val end: SessionEnd,
        val backoff: Duration,
    ) : EchoStep
}
