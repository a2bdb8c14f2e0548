/*
 * Runs the client block against a QUIC echo server that is started with port 0 and then reached
 * through server.port. A job launched in the caller's scope accepts one stream and sends each
 * received chunk back on it. The finally block cancels that job after the client finishes, whether
 * the client returns or throws.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.flow.ByteSink
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.flow.writeFully
import com.elbevel.buffer.freeIfNeeded
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun QuicServerTestSuite.writeRejectsBlock(scope: CoroutineScope) {
    val config = testTlsConfig()
    val testQuicOptions = this.testQuicOptions
    return withQuicServer(
        0,
        tlsConfig = config,
        options = testQuicOptions,
    ) { server ->
        val serverJob = scope.launch {
            server.connections {
                val stream = acceptStream()
                while (true) {
                    val received = stream.read(5.seconds)
                    // Any result that is not data ends the loop. This covers a read that waits
                    // five seconds. The stream is closed and the code returns from the connections
                    // block.
                    if (received !is ReadResult.Data) {
                        stream.close()
                        return@connections
                    }
                    // Echo the data back, always releasing the received buffer
                    try {
                        (stream as ByteSink).writeFully(received.buffer, 5.seconds)
                    } finally {
                        received.buffer.freeIfNeeded()
                    }
                }
            }
        }

        try {
            withQuicConnection(
                "localhost",
                server.port,
                testQuicOptions,
                timeout = 10.seconds,
                block = clientBlock(),
            )
        } finally {
            // The server job was launched in the outer scope, so without this cancel its loop
            // could outlive the client connection.
            serverJob.cancel()
        }
    }
}
