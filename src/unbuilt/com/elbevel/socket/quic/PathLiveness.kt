package com.elbevel.socket.quic

/**
 * Liveness of one path's PATH_CHALLENGE/PATH_RESPONSE round trip.
 */
internal sealed interface PathLiveness {
    /** The path answers its probes. */
    data object Answering : PathLiveness

    /** The path does not answer its probes. */
    data object Silent : PathLiveness
}
