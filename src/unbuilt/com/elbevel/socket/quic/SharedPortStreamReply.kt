package com.elbevel.socket.quic

/**
 * Accepts the first stream of a connection and answers it through
 * [replyTagged] with the tag `"quic"`.
 */
suspend fun QuicServerTestSuite.replyToFirstStream(scope: QuicScope) {
    // Only the first stream is accepted; any later streams on the connection go unanswered.
    val stream = scope.acceptStream()
    replyTagged(scope, stream, "quic")
}
