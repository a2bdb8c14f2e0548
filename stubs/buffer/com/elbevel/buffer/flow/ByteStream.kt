// Stand-in for the maker's buffer library, which cannot be had: only the members this project calls.
package com.elbevel.buffer.flow

import com.elbevel.buffer.ReadBuffer
import kotlin.time.Duration

/** What one read of a stream gave. */
sealed interface ReadResult {
    /** Bytes at position 0 up to the limit; the caller owns [buffer] and frees it. */
    data class Data(val buffer: ReadBuffer) : ReadResult

    /** The peer finished its side cleanly. */
    data object End : ReadResult

    /** The peer reset the stream. */
    data object Reset : ReadResult

    /** The read could not complete, for [cause]. */
    data class Failed(val cause: Throwable) : ReadResult
}

/** How many bytes one write took. */
@JvmInline
value class BytesWritten(val value: Int)

/** A two-way byte stream. A write takes from the buffer's position and leaves the position where it was. */
interface ByteStream {
    suspend fun read(timeout: Duration): ReadResult

    suspend fun write(buffer: ReadBuffer, timeout: Duration): BytesWritten

    suspend fun writeGathered(buffers: List<ReadBuffer>, timeout: Duration): BytesWritten

    suspend fun close()
}
