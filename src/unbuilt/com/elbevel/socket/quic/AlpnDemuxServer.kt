package com.elbevel.socket.quic

/**
 * Server side: dispatch accepted connections into per-proto sub-blocks,
 * keyed by the negotiated ALPN.
 */
internal suspend fun QuicServerTestSuite.alpnDemuxServer(server: QuicServer) {
    // Each pair maps a negotiated ALPN to its handler, so a connection reaches only the handler
    // for its protocol.
    connectionsByAlpn(
        server,
        "proto-a" to { alpnDemuxProtoA(this) },
        "proto-b" to { alpnDemuxProtoB(this) },
    )
}
