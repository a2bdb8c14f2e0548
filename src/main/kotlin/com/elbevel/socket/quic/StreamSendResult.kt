package com.elbevel.socket.quic

/**
 * Result of one QUIC stream send call, with the application error code when one is available.
 */
class StreamSendResult(
    val result: Int,
    val errorCode: QuicAppErrorCode? = null,
)
