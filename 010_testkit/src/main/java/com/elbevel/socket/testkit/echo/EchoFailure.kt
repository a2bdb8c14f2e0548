package com.elbevel.socket.testkit.echo

/** Reasons an echo round trip failed. */
sealed interface EchoFailure {
    /** The exchange itself failed. */
    data object Exchange : EchoFailure

    /** The connection was closed, for the given [reason]. */
    data class ConnectionClosed(val reason: String) : EchoFailure
}
