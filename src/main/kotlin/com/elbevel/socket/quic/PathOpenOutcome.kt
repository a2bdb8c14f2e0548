package com.elbevel.socket.quic

import kotlin.time.Duration

/**
 * How opening the new path for a migrate attempt resolved.
 */
internal sealed interface PathOpenOutcome {
    class Opened(
        val path: NewPath,
    ) : PathOpenOutcome

    /** Opening the path did not finish within [budget]. */
    class TimedOut(
        val budget: Duration,
    ) : PathOpenOutcome

    /**
     * Any exception raised while opening the path, other than the budget running out, which is
     * reported as TimedOut.
     */
    class Failed(
        val cause: Exception,
    ) : PathOpenOutcome
}
