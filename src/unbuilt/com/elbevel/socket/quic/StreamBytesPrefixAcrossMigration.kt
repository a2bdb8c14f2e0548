/*
 * Starts a QUIC server whose trace events are captured under "server", connects a client and
 * checks that data arriving on a peer-opened stream keeps its prefix across a suspend and resume
 * cycle. The client opens its own stream and accepts the one the server opens. The block writes a
 * new segment produced by serverLedger and drains the server stream into the continuity ledger.
 * The completion callback then asserts on the data collected after the cycle.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.seconds

class StreamBytesPrefixAcrossMigration(
    private val suite: QuicActiveMigrationTestSuite,
    private val trace: MigrationTrace,
    private val serverLedger: EchoOwnershipLedger,
    private val data: StreamContinuityLedger,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        withQuicServer(
            tls = suite.testTlsConfig(),
            options = suite.transferQuicOptions.copy(eventTraceSink = trace.capture("server")),
        ) { server ->
            withQuicConnection(
                host = suite.loopback,
                port = server.port,
                options = suite.testQuicOptions,
                connectTimeout = 10.seconds,
            ) {
                val toServer = openStream()
                val fromServer = acceptPeerStream()
                // Set before the cycle starts and reset to 0 in onCompleted, so the 8,000 ms value
                // applies only while this cycle runs.
                suite.quicSuspensionEventLoopMs = 8_000
                // onCompleted casts its argument to List<ServerData> without a check and returns a
                // fixed Succeeded result once the prefix assertion passes.
                suite.quicSuspendResumeWhile(
                    onCompleted = { bytesAfterKill ->
                        suite.quicSuspensionEventLoopMs = 0
                        @Suppress("UNCHECKED_CAST")
                        data.assertPrefixPreserved(bytesAfterKill as List<ServerData>)
                        MigrationResult.Succeeded(null, null, 0, 0, 0)
                    },
                    block = {
                        val s = toServer.scopedStream(this)
                        s.write(serverLedger.sendNewClientSegment(tracePart))
                        fromServer.asSink()
                            .drain(streamScope = this, ledger = data, partId = tracePart, trace = trace)
                    },
                )
            }
        }
    }
}
