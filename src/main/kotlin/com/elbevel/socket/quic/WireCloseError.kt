package com.elbevel.socket.quic

/**
 * Error to send in a wire `CONNECTION_CLOSE`: negative codes are mapped
 * to [QuicError.NoError]; all others pass through unchanged.
 */
internal fun QuicError.wireCloseError(): QuicError = if (this.code < 0L) QuicError.NoError else this
