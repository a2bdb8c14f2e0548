package com.elbevel.socket.quic

/**
 * Returns the unread byte count without consuming any bytes.
 */
internal actual suspend fun readRemaining(it: com.elbevel.buffer.ReadBuffer) = it.remaining()
