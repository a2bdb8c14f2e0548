package com.elbevel.socket.quic

/** An application error code carried by RESET_STREAM, STOP_SENDING or an application CONNECTION_CLOSE. */
@JvmInline
value class QuicAppErrorCode(val code: Long)
