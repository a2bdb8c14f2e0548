package com.elbevel.socket.quic

/** Why a server dropped a datagram that matched no connection. */
internal sealed interface ServerDatagramDrop {
    /** Not an Initial packet, so it cannot open a connection. */
    data object NotInitial : ServerDatagramDrop

    /** The version is not supported; a Version Negotiation packet was sent back. */
    data class VersionNegotiated(val version: Int) : ServerDatagramDrop

    /** quiche refused to accept the connection. */
    data object AcceptRefused : ServerDatagramDrop
}
