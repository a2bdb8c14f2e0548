package com.elbevel.socket.quic

/**
 * Handler for `proto-b`: same as [alpnDemuxProtoA] but replies tagged
 * with `"b"`.
 */
internal suspend fun QuicServerTestSuite.alpnDemuxProtoB(scope: QuicScope) {
    val stream = scope.acceptStream()
    // The "b" tag lets the client tell which handler answered.
    replyTagged(scope, stream, "b")
}
