/*
 * Wraps a live PlatformBuffer so that releasing its native memory is recorded on a TrackedBuffer
 * record and happens at most once through this wrapper. Apart from freeNativeMemory and isFreed,
 * every member forwards straight to the delegate. Position, limit, contents and byte order
 * therefore all live in the delegate, and the wrapper keeps no state of its own. Freed status is
 * read and written only through the tracked record, so any other holder of that same record sees
 * the change. No forwarding method consults the freed flag. Results such as slices, read
 * sub-buffers and fluent write returns come from the delegate unwrapped, so work done on them lies
 * outside this wrapper's tracking.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.ByteOrder
import com.elbevel.buffer.Charset
import com.elbevel.buffer.CloseableBuffer
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.TextPolicy
import com.elbevel.buffer.WriteBuffer

/**
 * Wraps a real [PlatformBuffer] (the delegate) with a [TrackingBufferFactory.TrackedBuffer]
 * that records the freed state.
 *
 * Freeing is idempotent: [freeNativeMemory] only releases the delegate the first time.
 */
internal class TrackingPlatformBuffer(
    private val delegate: PlatformBuffer,
    private val tracked: TrackingBufferFactory.TrackedBuffer,
) : PlatformBuffer,
    CloseableBuffer {
    /**
     * Reads the flag from the tracked record rather than from a field here, so two wrappers built
     * over the same record always report the same value.
     */
    val isFreed: Boolean get() = tracked.freed

    /**
     * Releases the delegate at most once per tracked record: the check and the flag both go
     * through that record, not through this instance.
     */
    override fun freeNativeMemory() {
        // This early return is what makes repeated frees harmless. A second call, or a call after
        // another wrapper on the same record has already freed, never reaches
        // delegate.freeNativeMemory.
        if (tracked.freed) return
        // The flag is set before the delegate is asked to release. If that release throws, the
        // record still reads as freed, and later calls stop at the check above without trying
        // again.
        tracked.freed = true
        delegate.freeNativeMemory()
    }

    /**
     * Returns the delegate's slice directly rather than a tracked wrapper, so nothing done through
     * the slice touches the tracked record or the isFreed flag.
     */
    override fun slice(byteOrder: ByteOrder): PlatformBuffer = delegate.slice(byteOrder)

    /**
     * The suppression lets this override call the delegate's own deprecated unwrap without a
     * warning. The deprecation annotation below passes the warning on to callers of this class.
     */
    @Suppress("DEPRECATION")
    @Deprecated(
        "unwrap() only peels one layer and requires callers to cast to PlatformBuffer first, " +
            "which breaks on TrackedSlice and other non-PlatformBuffer wrappers. " +
            "Use ReadBuffer.unwrapFully() for concrete type access, " +
            "or nativeMemoryAccess/managedMemoryAccess extensions for interface-based dispatch.",
        replaceWith = ReplaceWith("(this as ReadBuffer).unwrapFully()", "com.elbevel.buffer.unwrapFully"),
    )
    /**
     * The result is whatever the delegate's unwrap returns, which need not be the delegate itself.
     * Either way the caller ends up holding an object that this wrapper does not track.
     */
    override fun unwrap(): PlatformBuffer = delegate.unwrap()

    /**
     * Masks the delegate's bytes in place. The wrapper adds nothing here, so the call still runs
     * after freeNativeMemory has marked the record freed; the same holds for xorMaskCopy below.
     */
    override fun xorMask(
        mask: Int,
        maskOffset: Int,
    ) = delegate.xorMask(mask, maskOffset)

    override fun xorMaskCopy(
        source: ReadBuffer,
        mask: Int,
        maskOffset: Int,
    ) = delegate.xorMaskCopy(source, mask, maskOffset)

    // --- ReadBuffer ---
    override val capacity: Int get() = delegate.capacity

    /**
     * Read-side state such as position and limit belongs to the delegate. A reset made here is
     * seen by anyone holding the delegate directly, and the reverse is also true.
     */
    override fun resetForRead() = delegate.resetForRead()
    override fun readByte(): Byte = delegate.readByte()
    override fun get(index: Int): Byte = delegate.get(index)
    override fun getUnchecked(index: Int): Byte = delegate.getUnchecked(index)
    override fun getLongUnchecked(index: Int): Long = delegate.getLongUnchecked(index)
    /**
     * The returned sub-buffer comes from the delegate and is not wrapped, so it carries no freed
     * tracking of its own.
     */
    override fun readBytes(size: Int): ReadBuffer = delegate.readBytes(size)
    override fun readByteArray(size: Int): ByteArray = delegate.readByteArray(size)

    override fun readInto(
        dst: ByteArray,
        offset: Int,
        length: Int,
    ) = delegate.readInto(dst, offset, length)

    override fun copyToByteArray(size: Int): ByteArray = delegate.copyToByteArray(size)
    override fun readUnsignedByte(): UByte = delegate.readUnsignedByte()

    @Suppress("DEPRECATION")
    override fun readUByte(): UByte = delegate.readUByte()

    override fun getUnsignedByte(index: Int): UByte = delegate.getUnsignedByte(index)
    override fun readShort(): Short = delegate.readShort()
    override fun getShort(index: Int): Short = delegate.getShort(index)
    override fun readUnsignedShort(): UShort = delegate.readUnsignedShort()

    @Suppress("DEPRECATION")
    override fun readUShort(): UShort = delegate.readUShort()

    override fun getUnsignedShort(index: Int): UShort = delegate.getUnsignedShort(index)
    override fun readInt(): Int = delegate.readInt()
    override fun getInt(index: Int): Int = delegate.getInt(index)
    override fun readUnsignedInt(): UInt = delegate.readUnsignedInt()

    @Suppress("DEPRECATION")
    override fun readUInt(): UInt = delegate.readUInt()

    override fun getUnsignedInt(index: Int): UInt = delegate.getUnsignedInt(index)
    override fun readFloat(): Float = delegate.readFloat()
    override fun getFloat(index: Int): Float = delegate.getFloat(index)
    override fun readLong(): Long = delegate.readLong()
    override fun getLong(index: Int): Long = delegate.getLong(index)
    override fun readUnsignedLong(): ULong = delegate.readUnsignedLong()

    @Suppress("DEPRECATION")
    override fun readULong(): ULong = delegate.readULong()

    override fun getUnsignedLong(index: Int): ULong = delegate.getUnsignedLong(index)
    override fun readDouble(): Double = delegate.readDouble()
    override fun getDouble(index: Int): Double = delegate.getDouble(index)

    override fun readString(
        length: Int,
        charset: Charset,
    ): String = delegate.readString(length, charset)

    /**
     * The policy's output type D flows straight through, so the wrapper accepts any TextPolicy
     * that the delegate accepts and returns the delegate's decoded value unchanged.
     */
    override fun <D : Any> readText(
        length: Int,
        policy: TextPolicy<*, out D>,
    ): D = delegate.readText(length, policy)

    /**
     * Both readUtf8 overloads only satisfy the interface and forward unchanged. They differ solely
     * in whether the byte count is typed UInt or Int.
     */
    @Deprecated("Use readString instead", ReplaceWith("readString(bytes, Charset.UTF8)", "com.elbevel.buffer.Charset"))
    override fun readUtf8(bytes: UInt): CharSequence = delegate.readUtf8(bytes)

    @Deprecated("Use readString instead", ReplaceWith("readString(bytes, Charset.UTF8)", "com.elbevel.buffer.Charset"))
    override fun readUtf8(bytes: Int): CharSequence = delegate.readUtf8(bytes)

    override fun readLine(): CharSequence = delegate.readLine()

    @Deprecated("Use readLine instead", ReplaceWith("readLine()"))
    override fun readUtf8Line(): CharSequence = delegate.readUtf8Line()

    /**
     * Multi-byte numbers are assembled under the delegate's byte order, which is the same value
     * this wrapper reports through byteOrder.
     */
    override fun readNumberWithByteSize(numberOfBytes: Int): Long = delegate.readNumberWithByteSize(numberOfBytes)

    override fun getNumberWithStartIndexAndByteSize(
        startIndex: Int,
        numberOfBytes: Int,
    ): Long = delegate.getNumberWithStartIndexAndByteSize(startIndex, numberOfBytes)

    /**
     * Equality and mismatch are decided entirely by the delegate's contents. The wrapper and its
     * tracked record take no part in either result.
     */
    override fun contentEquals(other: ReadBuffer): Boolean = delegate.contentEquals(other)

    override fun mismatch(other: ReadBuffer): Int = delegate.mismatch(other)

    override fun hashRange(
        offset: Int,
        length: Int,
    ): Long = delegate.hashRange(offset, length)

    override fun encodeHexInto(
        dest: com.elbevel.buffer.WriteBuffer,
        offset: Int,
        length: Int,
        upperCase: Boolean,
    ) = delegate.encodeHexInto(dest, offset, length, upperCase)

    override fun decodeHexInto(
        dest: com.elbevel.buffer.WriteBuffer,
        offset: Int,
        length: Int,
    ) = delegate.decodeHexInto(dest, offset, length)

    override fun encodeBase64Into(
        dest: com.elbevel.buffer.WriteBuffer,
        offset: Int,
        length: Int,
        urlSafe: Boolean,
        padded: Boolean,
    ) = delegate.encodeBase64Into(dest, offset, length, urlSafe, padded)

    override fun decodeBase64Into(
        dest: com.elbevel.buffer.WriteBuffer,
        offset: Int,
        length: Int,
    ) = delegate.decodeBase64Into(dest, offset, length)

    /**
     * All indexOf overloads search the delegate. The aligned flag on the Short, Int and Long forms
     * is passed through unchanged.
     */
    override fun indexOf(needle: ReadBuffer): Int = delegate.indexOf(needle)

    override fun indexOf(b: Byte): Int = delegate.indexOf(b)

    override fun indexOf(
        value: Short,
        aligned: Boolean,
    ): Int = delegate.indexOf(value, aligned)

    override fun indexOf(
        value: Int,
        aligned: Boolean,
    ): Int = delegate.indexOf(value, aligned)

    override fun indexOf(
        value: Long,
        aligned: Boolean,
    ): Int = delegate.indexOf(value, aligned)

    override fun indexOf(
        text: CharSequence,
        charset: Charset,
    ): Int = delegate.indexOf(text, charset)

    /**
     * Each bulk read in this group forwards its count, offset and length unchanged, so any range
     * check on those values is left to the delegate.
     */
    override fun readShorts(count: Int): ShortArray = delegate.readShorts(count)

    override fun readShorts(
        dest: ShortArray,
        offset: Int,
        length: Int,
    ) = delegate.readShorts(dest, offset, length)

    override fun readInts(count: Int): IntArray = delegate.readInts(count)

    override fun readInts(
        dest: IntArray,
        offset: Int,
        length: Int,
    ) = delegate.readInts(dest, offset, length)

    override fun readLongs(count: Int): LongArray = delegate.readLongs(count)

    override fun readLongs(
        dest: LongArray,
        offset: Int,
        length: Int,
    ) = delegate.readLongs(dest, offset, length)

    override fun readFloats(count: Int): FloatArray = delegate.readFloats(count)

    override fun readFloats(
        dest: FloatArray,
        offset: Int,
        length: Int,
    ) = delegate.readFloats(dest, offset, length)

    override fun readDoubles(count: Int): DoubleArray = delegate.readDoubles(count)

    override fun readDoubles(
        dest: DoubleArray,
        offset: Int,
        length: Int,
    ) = delegate.readDoubles(dest, offset, length)

    /**
     * setLimit and position(newPosition) change the delegate's cursor. remaining and hasRemaining
     * below reflect those changes at once because they also read the delegate.
     */
    override fun setLimit(limit: Int) {
        delegate.setLimit(limit)
    }

    override fun limit(): Int = delegate.limit()

    override fun position(): Int = delegate.position()

    override fun position(newPosition: Int) {
        delegate.position(newPosition)
    }

    /**
     * Computed by the delegate from its own position and limit, so the wrapper holds no copy that
     * could fall out of step with it.
     */
    override fun remaining(): Int = delegate.remaining()

    override fun hasRemaining(): Boolean = delegate.hasRemaining()

    // --- WriteBuffer ---
    override val byteOrder: ByteOrder get() = delegate.byteOrder

    /**
     * resetForWrite here and resetForRead above act on one shared buffer. Calls made through the
     * wrapper and calls made on the delegate directly interleave exactly as they would on the
     * delegate alone.
     */
    override fun resetForWrite() = delegate.resetForWrite()

    /**
     * Every write returns what the delegate returns, never this wrapper. A fluent chain started
     * here therefore continues on that returned object and leaves the tracking wrapper behind.
     */
    override fun writeByte(b: Byte): WriteBuffer = delegate.writeByte(b)

    override fun set(
        index: Int,
        b: Byte,
    ): WriteBuffer = delegate.set(index, b)

    override fun set(
        index: Int,
        uByte: UByte,
    ): WriteBuffer = delegate.set(index, uByte)

    override fun set(
        index: Int,
        s: Short,
    ): WriteBuffer = delegate.set(index, s)

    override fun set(
        index: Int,
        uShort: UShort,
    ): WriteBuffer = delegate.set(index, uShort)

    override fun set(
        index: Int,
        i: Int,
    ): WriteBuffer = delegate.set(index, i)

    override fun set(
        index: Int,
        uInt: UInt,
    ): WriteBuffer = delegate.set(index, uInt)

    override fun set(
        index: Int,
        l: Long,
    ): WriteBuffer = delegate.set(index, l)

    override fun set(
        index: Int,
        uLong: ULong,
    ): WriteBuffer = delegate.set(index, uLong)

    override fun set(
        index: Int,
        f: Float,
    ): WriteBuffer = delegate.set(index, f)

    override fun set(
        index: Int,
        d: Double,
    ): WriteBuffer = delegate.set(index, d)

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use writeByte for explicitness. This will be removed in the next release",
        ReplaceWith("writeByte(byte)"),
    )
    /**
     * Each deprecated write overload is suppressed in the same way so that it can forward to the
     * matching deprecated delegate method. Its own annotation keeps the warning for callers.
     */
    override fun write(b: Byte): WriteBuffer = delegate.write(b)

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use writeBytes for explicitness. This will be removed in the next release",
        ReplaceWith("writeBytes(bytes)"),
    )
    override fun write(bytes: ByteArray): WriteBuffer = delegate.write(bytes)

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use writeBytes for explicitness. This will be removed in the next release",
        ReplaceWith("writeBytes(bytes, offset, length)"),
    )
    override fun write(
        bytes: ByteArray,
        offset: Int,
        length: Int,
    ): WriteBuffer = delegate.write(bytes, offset, length)

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use writeUByte for explicitness. This will be removed in the next release",
        ReplaceWith("writeUByte(uByte)"),
    )
    override fun write(uByte: UByte): WriteBuffer = delegate.write(uByte)

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use writeShort for explicitness. This will be removed in the next release",
        ReplaceWith("writeShort(short)"),
    )
    override fun write(s: Short): WriteBuffer = delegate.write(s)

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use writeUShort for explicitness. This will be removed in the next release",
        ReplaceWith("writeUShort(uShort)"),
    )
    override fun write(uShort: UShort): WriteBuffer = delegate.write(uShort)

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use writeInt for explicitness. This will be removed in the next release",
        ReplaceWith("writeInt(int)"),
    )
    override fun write(i: Int): WriteBuffer = delegate.write(i)

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use writeUInt for explicitness. This will be removed in the next release",
        ReplaceWith("writeUInt(uInt)"),
    )
    override fun write(uInt: UInt): WriteBuffer = delegate.write(uInt)

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use writeLong for explicitness. This will be removed in the next release",
        ReplaceWith("writeLong(long)"),
    )
    override fun write(l: Long): WriteBuffer = delegate.write(l)

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use writeULong for explicitness. This will be removed in the next release",
        ReplaceWith("writeULong(uLong)"),
    )
    override fun write(uLong: ULong): WriteBuffer = delegate.write(uLong)

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use writeFloat for explicitness. This will be removed in the next release",
        ReplaceWith("writeFloat(float)"),
    )
    override fun write(f: Float): WriteBuffer = delegate.write(f)

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use writeDouble for explicitness. This will be removed in the next release",
        ReplaceWith("writeDouble(double)"),
    )
    override fun write(d: Double): WriteBuffer = delegate.write(d)

    /**
     * This write uses an expression body, so its return type is inferred from the delegate's
     * write(ReadBuffer) rather than declared here.
     */
    override fun write(buffer: ReadBuffer) = delegate.write(buffer)

    /**
     * Offset and length for the array writes are not checked here. Any range rule lives in the
     * delegate.
     */
    override fun writeBytes(bytes: ByteArray): WriteBuffer = delegate.writeBytes(bytes)

    override fun writeBytes(
        bytes: ByteArray,
        offset: Int,
        length: Int,
    ): WriteBuffer = delegate.writeBytes(bytes, offset, length)

    override fun writeUByte(uByte: UByte): WriteBuffer = delegate.writeUByte(uByte)

    override fun writeShort(s: Short): WriteBuffer = delegate.writeShort(s)

    override fun writeUShort(uShort: UShort): WriteBuffer = delegate.writeUShort(uShort)

    override fun writeInt(i: Int): WriteBuffer = delegate.writeInt(i)

    override fun writeUInt(uInt: UInt): WriteBuffer = delegate.writeUInt(uInt)

    override fun writeLong(l: Long): WriteBuffer = delegate.writeLong(l)

    /**
     * byteSize is passed through unchecked, and the number is encoded under the delegate's byte
     * order. The same holds for setIndexNumberAndByteSize at an absolute index.
     */
    override fun writeNumberOfByteSize(
        number: Long,
        byteSize: Int,
    ): WriteBuffer = delegate.writeNumberOfByteSize(number, byteSize)

    override fun setIndexNumberAndByteSize(
        index: Int,
        number: Long,
        byteSize: Int,
    ): WriteBuffer = delegate.setIndexNumberAndByteSize(index, number, byteSize)

    override fun writeULong(uLong: ULong): WriteBuffer = delegate.writeULong(uLong)

    override fun writeFloat(f: Float): WriteBuffer = delegate.writeFloat(f)

    override fun writeDouble(d: Double): WriteBuffer = delegate.writeDouble(d)

    @Deprecated(
        "Use writeString(txt, Charset.UTF8) instead",
        ReplaceWith("writeString(text, Charset.UTF8)", "com.elbevel.buffer.Charset"),
    )
    override fun writeUtf8(text: CharSequence): WriteBuffer = delegate.writeUtf8(text)

    override fun writeString(
        text: CharSequence,
        charset: Charset,
    ): WriteBuffer = delegate.writeString(text, charset)

    /**
     * The policy fixes the return type W, so this method returns whatever the delegate's writeText
     * yields rather than a WriteBuffer.
     */
    override fun <W : Any> writeText(
        text: CharSequence,
        policy: TextPolicy<out W, *>,
    ): W = delegate.writeText(text, policy)

    /**
     * The fill overload that runs is chosen by the argument's static type at the call site. For
     * example, fill(0) picks the Int form and fill(0L) the Long form, so a caller wanting single
     * bytes must pass a Byte.
     */
    override fun fill(value: Byte): WriteBuffer = delegate.fill(value)

    override fun fill(value: Short): WriteBuffer = delegate.fill(value)

    override fun fill(value: Int): WriteBuffer = delegate.fill(value)

    override fun fill(value: Long): WriteBuffer = delegate.fill(value)

    /**
     * The array writes, like the single-value ones, return the delegate's result instead of this
     * wrapper.
     */
    override fun writeShorts(shorts: ShortArray): WriteBuffer = delegate.writeShorts(shorts)

    override fun writeShorts(
        shorts: ShortArray,
        offset: Int,
        length: Int,
    ): WriteBuffer = delegate.writeShorts(shorts, offset, length)

    override fun writeInts(ints: IntArray): WriteBuffer = delegate.writeInts(ints)

    override fun writeInts(
        ints: IntArray,
        offset: Int,
        length: Int,
    ): WriteBuffer = delegate.writeInts(ints, offset, length)

    override fun writeLongs(longs: LongArray): WriteBuffer = delegate.writeLongs(longs)

    override fun writeLongs(
        longs: LongArray,
        offset: Int,
        length: Int,
    ): WriteBuffer = delegate.writeLongs(longs, offset, length)

    override fun writeFloats(floats: FloatArray): WriteBuffer = delegate.writeFloats(floats)

    override fun writeFloats(
        floats: FloatArray,
        offset: Int,
        length: Int,
    ): WriteBuffer = delegate.writeFloats(floats, offset, length)

    override fun writeDoubles(doubles: DoubleArray): WriteBuffer = delegate.writeDoubles(doubles)

    /**
     * This is the last of the forwarding writes. Like the rest, it ignores the freed flag and
     * returns the delegate's result.
     */
    override fun writeDoubles(
        doubles: DoubleArray,
        offset: Int,
        length: Int,
    ): WriteBuffer = delegate.writeDoubles(doubles, offset, length)
}
