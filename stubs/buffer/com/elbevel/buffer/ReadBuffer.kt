// Stand-in for the maker's buffer library, which cannot be had: only the members this project calls.
package com.elbevel.buffer

/** Bytes read from [position] up to [limit], as in `java.nio.ByteBuffer`. */
interface ReadBuffer {
    fun position(): Int

    fun position(newPosition: Int)

    fun limit(): Int

    fun remaining(): Int = limit() - position()

    /** Makes what was written readable: the limit moves to the position and the position to 0. */
    fun resetForRead()

    fun readByte(): Byte

    fun readByteArray(size: Int): ByteArray

    /** A view of [position, limit) with its own position and limit, sharing the bytes; this buffer does not move. */
    fun slice(): ReadBuffer
}

/** Bytes written at the position, which advances. */
interface WriteBuffer {
    fun writeByte(b: Byte): WriteBuffer

    fun writeBytes(bytes: ByteArray, offset: Int, length: Int): WriteBuffer

    /** Copies [buffer]'s remaining bytes here, advancing both. */
    fun write(buffer: ReadBuffer)
}

/** A buffer that can be read and written, and whose native memory (if any) is released explicitly. */
interface PlatformBuffer : ReadBuffer, WriteBuffer {
    /** Releases the buffer; calling it again does nothing. */
    fun freeNativeMemory()
}

/** The address of a buffer's byte 0 in native memory. */
interface NativeMemoryAccess {
    val nativeAddress: Long
}

/** The native memory behind this buffer, or null for a heap buffer. */
val ReadBuffer.nativeMemoryAccess: NativeMemoryAccess?
    get() = (this as? JvmBuffer)?.takeIf { it.isNative }

/** Releases the buffer if it owns memory to release; safe to call more than once. */
fun ReadBuffer.freeIfNeeded() {
    (this as? PlatformBuffer)?.freeNativeMemory()
}
