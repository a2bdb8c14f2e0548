package com.elbevel.socket.quic

/**
 * Where one send goes. [ServerReply] carries both the destination and its [ReplySource].
 */
public sealed interface SendTarget {
    /** The single connected peer. */
    data object ConnectedPeer : SendTarget

    /** A packet for a specific peer of a multi-peer engine. */
    data class ServerReply(
        public val to: PathKey,
        public val from: ReplySource,
    ) : SendTarget
}
