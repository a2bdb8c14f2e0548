package com.elbevel.socket

import com.elbevel.buffer.ReadBuffer
import kotlin.time.Duration

/** A connected client socket, as [com.elbevel.socket.transport.TcpByteStream] uses it. */
interface ClientToServerSocket {
    /**
     * Once this is false, read throws SocketClosedException instead of returning an empty buffer.
     */
    fun isOpen(): Boolean

    /** The next bytes, or an empty buffer at the end of the stream; throws [SocketClosedException] once closed. */
    suspend fun read(timeout: Duration): ReadBuffer

    /** Writes from the buffer's position without moving it; returns the bytes taken. */
    suspend fun write(buffer: ReadBuffer, timeout: Duration): Long

    suspend fun writeGathered(buffers: List<ReadBuffer>, timeout: Duration): Long

    suspend fun close()
}
