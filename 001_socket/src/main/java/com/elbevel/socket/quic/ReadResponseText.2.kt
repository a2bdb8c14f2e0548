package com.elbevel.socket.quic

import com.elbevel.buffer.Charset
import com.elbevel.buffer.ReadBuffer

/**
 * Decodes all remaining bytes as UTF-8; nothing is left unread.
 */
internal fun ReadBuffer.readResponseText(): String = readString(remaining(), Charset.UTF8)
