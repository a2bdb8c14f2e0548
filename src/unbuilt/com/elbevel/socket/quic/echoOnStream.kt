package com.elbevel.socket.quic

// Opens a stream on the connection, echoes "stream-<i>" over it and closes it afterwards.
internal suspend fun QuicConcurrencySoakTestSuite.echoOnStream(scope: QuicScope, i: Int): String {
    val stream = scope.openStream()
    val payload = "stream-$i"
    try {
        return echoExact(stream, payload)
    } finally {
        // Closed even when the echo throws or is cancelled, so no stream is left open.
        stream.close()
    }
}
