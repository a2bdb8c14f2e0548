package com.elbevel.socket.quic

/**
 * Handler for `proto-a`: accepts the first stream on the connection and
 * replies tagged with `"a"`.
 */
internal suspend fun QuicServerTestSuite.alpnDemuxProtoA(scope: QuicScope) {
    // Only the first stream is accepted, so each client round trip must open exactly one stream.
    val stream = scope.acceptStream()
    replyTagged(scope, stream, "a")
}
