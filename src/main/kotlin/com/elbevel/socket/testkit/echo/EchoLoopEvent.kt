package com.elbevel.socket.testkit.echo

/** A typed observation from [echoLoop]. */
sealed interface EchoLoopEvent {
    /** A round is about to start. */
    data class Round(
        val seq: Int,
    ) : EchoLoopEvent

    /** A read completed. */
    data class Read(
        val read: EchoRead.Consumed,
    ) : EchoLoopEvent

    /** Wire corruption detected at [atByte]. */
    data class IntegrityBroken(
        val atByte: Int,
    ) : EchoLoopEvent

    /** A progress sample. */
    data class Progress(
        val exchanges: Int,
    ) : EchoLoopEvent

    /** A write could not be confirmed; [owedBytes] are in flight. */
    data class WriteTimedOut(
        val owedBytes: Int,
    ) : EchoLoopEvent

    /** A read that went past its deadline. */
    data class Overdue(
        val overdue: EchoOverdue,
    ) : EchoLoopEvent

    /** The run failed. */
    data class Failed(
        val owedBytes: Int,
    ) : EchoLoopEvent
}
