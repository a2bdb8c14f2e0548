/*
 * Sets up a loopback QUIC echo server in a background job, runs the mobile workflow over a client
 * connection to it, then cancels the server job.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.flow.writeFully
import com.elbevel.buffer.freeIfNeeded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * Only builds the lambda; nothing starts until the caller invokes it.
 */
internal fun QuicActiveMigrationTestSuite.connectionLimitBlock(scope: CoroutineScope): suspend () -> Unit = {
    val config = testTlsConfig()
    val serverOptions = testQuicOptions
    withQuicServer(0, tlsConfig = config, options = serverOptions) {
        // Launched separately so the client section below can run while the server waits for
        // connections.
        val serverJob = scope.launch {
            connections {
                val stream = acceptStream()
                // Echo every chunk back until the stream stops delivering data
                while (true) {
                    when (val r = stream.read(8.seconds)) {
                        is ReadResult.Data -> {
                            try {
                                stream.writeFully(r.value, 5.seconds)
                            } finally {
                                // Freed in finally so the buffer is released even when the write
                                // fails or times out.
                                r.value.freeIfNeeded()
                            }
                        }
                        else -> break
                    }
                }
                stream.close()
            }
        }

        try {
            val clientOptions = testQuicOptions

            withQuicConnection("127.0.0.1", port, clientOptions, timeout = 10.seconds) {
                mobileWorkflowOn(parentScope)
            }
        } finally {
            // Cancelled whether the workflow completes or throws, so the server loop does not
            // outlive the test.
            serverJob.cancel()
        }
    }
}
