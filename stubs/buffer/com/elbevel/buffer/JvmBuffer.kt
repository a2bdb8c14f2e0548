// Stand-in for the maker's buffer library, which cannot be had: a buffer over java.nio.ByteBuffer.
package com.elbevel.buffer

import java.nio.Buffer
import java.nio.ByteBuffer

/** A [PlatformBuffer] over [bytes]; a direct buffer exposes its native address. */
internal class JvmBuffer(private val bytes: ByteBuffer) : PlatformBuffer, NativeMemoryAccess {
    val isNative: Boolean get() = bytes.isDirect

    override val nativeAddress: Long
        get() = UNSAFE.getLong(bytes, ADDRESS_OFFSET)

    override fun position(): Int = bytes.position()

    override fun position(newPosition: Int) {
        bytes.position(newPosition)
    }

    override fun limit(): Int = bytes.limit()

    override fun resetForRead() {
        bytes.flip()
    }

    override fun readByte(): Byte = bytes.get()

    override fun readByteArray(size: Int): ByteArray = ByteArray(size).also { bytes.get(it) }

    override fun slice(): ReadBuffer = JvmBuffer(bytes.slice())

    override fun writeByte(b: Byte): WriteBuffer = apply { bytes.put(b) }

    override fun writeBytes(bytes: ByteArray, offset: Int, length: Int): WriteBuffer =
        apply { this.bytes.put(bytes, offset, length) }

    override fun write(buffer: ReadBuffer) {
        if (buffer is JvmBuffer) bytes.put(buffer.bytes) else bytes.put(buffer.readByteArray(buffer.remaining()))
    }

    // The memory of a direct ByteBuffer is returned by the garbage collector once unreachable.
    override fun freeNativeMemory() {}

    private companion object {
        val UNSAFE: sun.misc.Unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe")
            .apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val ADDRESS_OFFSET: Long = UNSAFE.objectFieldOffset(Buffer::class.java.getDeclaredField("address"))
    }
}
