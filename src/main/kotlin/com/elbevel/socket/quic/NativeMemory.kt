package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer

/** A buffer from this factory holding [bytes], ready to read (position 0, limit their length). */
internal fun BufferFactory.nativeCopy(bytes: ByteArray): PlatformBuffer =
    allocate(bytes.size).apply {
        writeBytes(bytes, 0, bytes.size)
        // The copy is ready to read from position 0, with its limit at bytes.size.
        resetForRead()
    }

/** [length] bytes at [offset] of this buffer; its position is left where it was. */
internal fun ReadBuffer.bytesAt(offset: Int, length: Int): ByteArray {
    val mark = position()
    // offset is absolute, not relative to the current position.
    position(offset)
    return readByteArray(length).also { position(mark) }
}

/** The little-endian unsigned integer of [width] bytes at [offset] (how the machines store `size_t` and friends). */
internal fun ReadBuffer.littleEndianAt(offset: Int, width: Int): Long =
    bytesAt(offset, width).foldIndexed(0L) { i, acc, b -> acc or ((b.toLong() and 0xff) shl (8 * i)) }

/** Writes [value] as a little-endian integer of [width] bytes at [offset]; the position is left where it was. */
internal fun PlatformBuffer.putLittleEndian(offset: Int, value: Long, width: Int) {
    val mark = position()
    position(offset)
    // Lowest byte first; e.g. 0x1234 at width 2 writes 0x34, then 0x12. Bits above width * 8 are
    // dropped.
    for (i in 0 until width) writeByte((value ushr (8 * i)).toByte())
    position(mark)
}
