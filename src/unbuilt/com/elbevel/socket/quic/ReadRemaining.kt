/*
 * Returns the buffer's remaining() value directly, adding no reading or conversion.
 */
package com.elbevel.socket.quic

internal suspend fun readRemaining(buffer: com.elbevel.buffer.ReadBuffer) = buffer.remaining()
