package com.elbevel.socket.quic

/** Why a server dropped a datagram that matched no connection. */
internal sealed interface ServerDatagramDrop {
    /** The QUIC header could not be parsed; quiche's code. */
    data class UnparseableHeader(val code: Int) : ServerDatagramDrop

    /** Not an Initial packet, so it cannot open a connection. */
    data object NotInitial : ServerDatagramDrop

    /** The version is not supported; a Version Negotiation packet was sent back. */
    data class VersionNegotiated(val version: Int) : ServerDatagramDrop

    /** quiche refused to accept the connection. */
    data object AcceptRefused : ServerDatagramDrop

    /** The server is closing. */
    data object ServerClosed : ServerDatagramDrop
}
