/*
 * Decodes all remaining bytes of the buffer as one UTF-8 string.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.Charset
import com.elbevel.buffer.ReadBuffer

internal fun halfCloseServerRead(buffer: ReadBuffer): String = buffer.readString(buffer.remaining(), Charset.UTF8)
