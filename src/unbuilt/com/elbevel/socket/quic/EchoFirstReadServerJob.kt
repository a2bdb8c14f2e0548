package com.elbevel.socket.quic

import com.elbevel.buffer.freeIfNeeded
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.flow.writeFully
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope

/**
 * The server coroutine. For each connection it accepts a stream, echoes the
 * first read back, frees the read buffer and closes the stream.
 */
internal suspend fun CoroutineScope.serverJob(server: QuicServer) {
    server.connections {
        val stream = acceptStream()
        val data = stream.read(5.seconds)
        // Only a Data result carries a buffer; other results send nothing back.
        if (data is ReadResult.Data) {
            try {
                stream.writeFully(data.value, 5.seconds)
            } finally {
                // Freed even when the write fails or times out, so the read buffer never leaks.
                data.value.freeIfNeeded()
            }
        }
        stream.close()
    }
}
