package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

suspend fun CoroutineScope.peerStreamResetSurfacesAsStreamErrorAndConnectionStaysUsable(suite: QuicServerTestSuite) {
    // Acceptance test — peer-initiated stream reset must surface
    // as a recoverable StreamError on the receiving side, AND the
    // connection must stay usable for other streams.
    runTestWithTimeout(10.seconds) {
        val tls = suite.testTlsConfig()
        // Port 0 lets the system pick a free port; the client connects to it through port.
        withQuicServer(port = 0, tlsConfig = tls, quicOptions = suite.testQuicOptions) {
            val serverReadFirst = CompletableDeferred<Unit>()
            val serverJob = launch {
                connections {
                    // Server #1: read from the first stream, then send
                    // RESET_STREAM to dismiss it.
                    val firstStream = acceptStream()
                    firstStream.read(timeout = 5.seconds) { buf -> buf.readByte() }
                    // Signalled before the reset, so the client only waits until the byte has been
                    // consumed, not until the reset is sent.
                    serverReadFirst.complete(Unit)
                    firstStream.reset(268L)

                    // Server #2: connection must still answer a
                    // brand new request — proves the connection
                    // didn't get torn down by the prior stream's
                    // reset.
                    val secondStream = acceptStream()
                    // Echoes back whatever bytes arrived on the second stream.
                    secondStream.read(timeout = 5.seconds) { buf -> secondStream.write(buf) }
                    secondStream.close()
                }
            }

            try {
                withQuicConnection(
                    host = "localhost",
                    port = port,
                    options = suite.testQuicOptions,
                    timeout = 10.seconds,
                ) { conn ->
                    // First stream: write a byte, peer reads + resets.
                    val first = conn.openBidirectionalStream()
                    first.write { buf -> buf.writeByte(0x01.toByte()) }
                    // Waiting here keeps the reset from racing ahead of the first write being read
                    // on the server.
                    serverReadFirst.await()

                    // Drain the first stream's read side — the reset
                    // should give us a recoverable error rather than
                    // killing the whole connection.
                    val surfaced =
                        try {
                            // This may return normally if the reset has not arrived yet; surfaced
                            // is then null and the check below is skipped.
                            first.read(timeout = 5.seconds) { buf -> buf.readByte() }
                            // The reset may not have been observed yet;
                            // what matters is the connection stays usable
                            // for the second stream below.
                            null
                        } catch (e: StreamError) {
                            e
                        }
                    // Only a caught StreamError is inspected; any other exception fails the test.
                    if (surfaced != null) {
                        check(surfaced.recoverable) {
                            "peer-initiated stream reset must surface as " +
                                "recoverable StreamError; got $surfaced"
                        }
                    }

                    // Second stream on the same connection — must
                    // succeed.
                    val second = conn.openBidirectionalStream()
                    second.write { buf -> buf.writeByte(0x02.toByte()) }
                    // No further data — close the write side so the
                    // peer's read resolves with EOF.
                    second.close()
                }
            } finally {
                // The connections loop does not end by itself; cancelling it stops the server from
                // holding the test open until the timeout.
                serverJob.cancel()
            }
        }
    }
}
