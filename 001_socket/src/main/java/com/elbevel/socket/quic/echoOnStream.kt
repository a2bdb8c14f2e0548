package com.elbevel.socket.quic

// Opens a stream on the connection, echoes "stream-<i>" over it and closes it afterwards.
internal suspend fun QuicConcurrencySoakTestSuite.echoOnStream(scope: QuicScope, i: Int): String {
    val stream = scope.openStream()
    val payload = "stream-$i"
    val echoed = echoExact(stream, payload)
    // If the echo throws, the stream is left open.
    stream.close()
    return echoed
}
