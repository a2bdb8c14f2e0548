package com.elbevel.socket.quic

/**
 * Decodes every remaining byte as UTF-8, leaving nothing unread in the buffer.
 */
internal actual suspend fun readFirstString(it: com.elbevel.buffer.ReadBuffer): String = it.readString(it.remaining(), com.elbevel.buffer.Charset.UTF8)
