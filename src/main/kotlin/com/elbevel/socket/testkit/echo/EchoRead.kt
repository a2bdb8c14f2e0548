package com.elbevel.socket.testkit.echo

/** What one read of the echo stream gave. */
sealed interface EchoRead {
    /** The read consumed an echo, scored as [outcome], with [owedBytes] still in flight. */
    data class Consumed(
        val outcome: EchoOutcome,
        val owedBytes: Int,
    ) : EchoRead
}
