/*
 * Decodes all remaining bytes of the buffer as UTF-8 text.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.Charset
import com.elbevel.buffer.ReadBuffer

internal fun ReadBuffer.readResponseText(): String = readString(remaining(), Charset.UTF8)
