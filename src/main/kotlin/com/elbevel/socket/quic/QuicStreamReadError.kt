package com.elbevel.socket.quic

/**
 * Why a read operation on a [QuicByteStream] could not complete.
 */
internal sealed interface QuicStreamReadError {
    /** quiche reported the stream is in an invalid state for reads. */
    data object InvalidStreamState : QuicStreamReadError

    /** Any other quiche error — code is included for diagnostics. */
    data class Quiche(
        val code: Int,
    ) : QuicStreamReadError
}
