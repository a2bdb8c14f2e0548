package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.flow.ReadResult
import kotlin.time.Duration

/**
 * Stream operations backed by quiche native calls.
 */
internal interface QuicheStreamAdapter {
    /**
     * bufferSize is the size of the buffer requested from bufferFactory for this read.
     */
    suspend fun streamRead(
        streamId: Long,
        bufferFactory: BufferFactory,
        bufferSize: Int,
        timeout: Duration,
    ): ReadResult

    /**
     * Returns an Int, which is a count of bytes written.
     */
    suspend fun streamWrite(
        streamId: Long,
        buffer: ReadBuffer,
        timeout: Duration,
    ): Int

    suspend fun streamClose(streamId: Long)

    /**
     * direction is passed as a raw Int and errorCode as a Long.
     */
    suspend fun streamShutdown(
        streamId: Long,
        direction: Int,
        errorCode: Long,
    )

    /**
     * Frees read buffers that were produced but never handed to a reader.
     *
     * No-op by default.
     */
    fun releaseUndeliveredReads() {}
}
