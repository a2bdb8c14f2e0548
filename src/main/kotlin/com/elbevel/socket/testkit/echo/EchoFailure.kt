package com.elbevel.socket.testkit.echo

/** Per-iteration failure from the echo scenarios. */
public sealed interface EchoFailure {
    /** Bytes returned were not the ones sent. */
    public data object Exchange : EchoFailure

    /** Connection was lost before all iterations completed. */
    public data class ConnectionClosed(
        val reason: String,
    ) : EchoFailure
}
