/*
 * Decodes every remaining byte of the buffer as one UTF-8 string.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.Charset
import com.elbevel.buffer.ReadBuffer

internal fun ReadBuffer.readReplyText(): String = readString(remaining(), Charset.UTF8)
