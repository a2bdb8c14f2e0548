/*
 * Reads as many bytes as remaining() reports and decodes them as UTF-8.
 */
package com.elbevel.socket.quic

internal suspend fun readFirstString(buffer: com.elbevel.buffer.ReadBuffer): String = buffer.readString(buffer.remaining(), com.elbevel.buffer.Charset.UTF8)
