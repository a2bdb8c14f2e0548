/*
 * Tests that an idle QUIC connection ends its stream cleanly. A local server echoes streams in a
 * background job, and the client proves the connection is live with one echo. It then stays silent
 * and requires the next read to return End.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.flow.ReadResult
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class IdleCleanEndTestBody(private val suite: QuicIdleTimeoutTestSuite, private val testScope: CoroutineScope) {
    suspend operator fun invoke() {
        val opts = suite.options(QuicIdleTimeoutTestSuite.IDLE_TIMEOUT)
        withQuicServer(0, tlsConfig = suite.testTlsConfig(), options = opts) {
            // The server loop is launched on the test scope so it runs alongside the client, and
            // it is cancelled in finally so it cannot outlive the server.
            val serverJob =
                testScope.launch {
                    suite.echoEveryStream(this@withQuicServer)
                }
            try {
                withLiveQuicConnection(
                    host = "127.0.0.1",
                    port = port,
                    options = opts,
                    connectTimeout = 10.seconds.scaled,
                    label = "idle-timeout connection never came up live",
                ) { confirmLive ->
                    val s = openStream()
                    val warm = suite.echoOnce(s, "warmup")
                    // A wrong warmup echo retries the connection instead of failing, so only a
                    // live connection reaches the idle check.
                    if (warm != "warmup") retryConnection()
                    confirmLive()

                    val result = s.read(QuicIdleTimeoutTestSuite.READ_TIMEOUT)
                    assertTrue(
                        result is ReadResult.End,
                        "idle timeout should close the stream cleanly (End) within ${QuicIdleTimeoutTestSuite.READ_TIMEOUT}, got $result",
                    )
                }
            } finally {
                serverJob.cancel()
            }
        }
    }
}
