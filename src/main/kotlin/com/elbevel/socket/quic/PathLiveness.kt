package com.elbevel.socket.quic

/**
 * Whether the connection's current path still hears from the peer: [verdict] on the latest
 * evidence, and [hasSilentPath] once [SILENT_PATH_THRESHOLD] condemns the path.
 */
internal data class PathLiveness(
    val verdict: LivenessVerdict,
    val hasSilentPath: Boolean,
)

/** What the latest evidence says about the current path. */
internal enum class LivenessVerdict {
    /** A packet arrived since quiche's timers last fired. */
    Fresh,

    /** quiche's timers fired without anything arriving. */
    Unanswered,
}
