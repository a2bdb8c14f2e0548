// Stand-in for the maker's buffer library, which cannot be had: only the members this project calls.
package com.elbevel.buffer

import java.nio.ByteBuffer

/** Makes buffers. The companion is the default factory, whose buffers live in native memory. */
interface BufferFactory {
    fun allocate(size: Int): PlatformBuffer

    companion object Default : BufferFactory {
        override fun allocate(size: Int): PlatformBuffer = JvmBuffer(ByteBuffer.allocateDirect(size))
    }
}

/** A factory of heap buffers, which have no native memory. */
fun BufferFactory.Default.managed(): BufferFactory = ManagedBufferFactory

private object ManagedBufferFactory : BufferFactory {
    override fun allocate(size: Int): PlatformBuffer = JvmBuffer(ByteBuffer.allocate(size))
}
