package com.elbevel.socket.quic

/**
 * How a stream has ended.
 *
 * [Reset] carries the peer's application error code.
 */
sealed interface StreamEnd {
    /**
     * Open means the stream has not ended yet.
     */
    data object Open : StreamEnd

    data object Fin : StreamEnd

    data class Reset(
        val applicationErrorCode: QuicAppErrorCode,
    ) : StreamEnd
}
