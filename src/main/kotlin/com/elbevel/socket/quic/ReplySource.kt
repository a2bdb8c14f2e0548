package com.elbevel.socket.quic

/** Where a server reply leaves from. */
public sealed interface ReplySource {
    /** The server's own socket, the one the peer's datagrams arrived on. */
    public data object ServerSocket : ReplySource
}
