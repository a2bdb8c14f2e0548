package com.elbevel.socket.quic

/** A received packet was released through [second] after [first] already released it. */
internal class RecvPacketReleasedTwice(
    val first: QuicheCmd.ReleaseDoor,
    val second: QuicheCmd.ReleaseDoor,
) : IllegalStateException("packet released twice: first through $first, then through $second")
