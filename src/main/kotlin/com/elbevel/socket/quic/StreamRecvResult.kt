package com.elbevel.socket.quic

/**
 * Result of one QUIC stream (or DATAGRAM) receive call: the byte count or a negative quiche error in
 * [result], whether the stream's fin was reached, and the peer's reset code when it reset the stream.
 */
class StreamRecvResult(
    val result: Int,
    val fin: Boolean,
    val errorCode: QuicAppErrorCode? = null,
)
