package com.elbevel.socket.quic

/**
 * Accept a peer stream and reply on it tagged as "quic".
 */
internal suspend fun QuicServerTestSuite.acceptAndReply(
    connections: QuicScope,
) {
    // Suspends until the peer opens a stream.
    val stream = connections.acceptStream()
    replyTagged(connections, stream, "quic")
}
