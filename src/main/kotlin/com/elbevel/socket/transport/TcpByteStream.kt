package com.elbevel.socket.transport

import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.flow.ByteStream
import com.elbevel.buffer.flow.BytesWritten
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.freeIfNeeded
import com.elbevel.socket.ClientToServerSocket
import com.elbevel.socket.SocketClosedException
import kotlin.time.Duration

/**
 * [ByteStream] over an existing TCP [ClientToServerSocket], delegating directly
 * to the socket.
 */
public class TcpByteStream internal constructor(
    private val socket: ClientToServerSocket,
) : ByteStream {

    /**
     * Read from the socket on each access, not cached.
     */
    val isOpen: Boolean get() = socket.isOpen()

    /**
     * A SocketClosedException never escapes from here; it is always mapped to Reset or End.
     */
    override suspend fun read(timeout: Duration): ReadResult {
        // ConnectionReset must be caught before its parent SocketClosedException; reversing the
        // order would report resets as End.
        val buf = try {
            socket.read(timeout)
        } catch (_: SocketClosedException.ConnectionReset) {
            // Connection was reset by the peer during the read.
            return ReadResult.Reset
        } catch (_: SocketClosedException) {
            // Any other socket close is treated as a clean end of stream.
            return ReadResult.End
        }
        return try {
            if (buf.remaining() <= 0) {
                // No bytes returned: treat as clean close and free the buffer.
                buf.freeIfNeeded()
                ReadResult.End
            } else {
                // Ownership of buf passes to the caller with Data; this method frees it only on
                // the empty path.
                ReadResult.Data(buf)
            }
        } catch (_: SocketClosedException.ConnectionReset) {
            // Inspecting the buffer may still surface a reset.
            ReadResult.Reset
        } catch (_: SocketClosedException) {
            ReadResult.End
        }
    }

    override suspend fun write(buffer: ReadBuffer, timeout: Duration): BytesWritten =
        BytesWritten(socket.write(buffer, timeout).toInt())

    override suspend fun writeGathered(buffers: List<ReadBuffer>, timeout: Duration): BytesWritten =
        BytesWritten(socket.writeGathered(buffers, timeout).toInt())

    override suspend fun close() {
        socket.close()
    }
}
