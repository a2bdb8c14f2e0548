package com.elbevel.socket.testkit.echo

/** Why [echoLoop] ended. */
sealed interface EchoLoopEnd {
    /** The loop left with a reconnect step for the caller to carry out. */
    data class Left(
        val step: EchoStep.Reconnect,
    ) : EchoLoopEnd

    /** The scenario ran to completion. */
    data object WalkOver : EchoLoopEnd

    /** The connection closed mid-stream; [reason] tells the caller what dropped. */
    data class ConnectionClosed(
        val reason: String,
    ) : EchoLoopEnd
}
