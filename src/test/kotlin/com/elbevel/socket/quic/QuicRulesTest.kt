/*
 * Exercises the QUIC layer's rules in two ways: through a real loopback server and client, and
 * through plain functions. The first test runs the server's handler and the client in one
 * coroutine. The server consumes each stream in the order the client opens it, so the two sides
 * stay matched. The other tests call the connection table, silence and backoff rules, migration
 * results and close-message builders directly, and need no network.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.managed
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class QuicRulesTest {
    @Test
    fun streamsReportResetsTimeoutsAndRefuseHeapBuffers() = runBlocking<Unit> {
        // The server accepts the first stream, reads once, then resets it with code 3. It then
        // accepts the second stream, reads once and never writes back.
        withQuicServer(host = "127.0.0.1", tlsConfig = testTls, quicOptions = testOptions) { server ->
            server.connections {
                val stream = acceptStream()
                stream.read(5.seconds)
                stream.reset(3)
                acceptStream().read(5.seconds)
            }
            withQuicConnection("127.0.0.1", server.port, testOptions) {
                val reset = openStream()
                // Each client write comes before its read, so the server's pending read on that
                // stream has a byte to take.
                reset.write(bufferOf("x"), 5.seconds)
                assertEquals(ReadResult.Reset, reset.read(5.seconds))
                val quiet = openStream()
                quiet.write(bufferOf("y"), 5.seconds)
                // Nothing ever comes back on this stream, so the 100 ms read must end as Failed,
                // not as Data or End.
                assertIs<ReadResult.Failed>(quiet.read(100.milliseconds))
                // A buffer from the managed factory is a heap buffer with no native memory. The
                // write must refuse it with IllegalArgumentException.
                val heap = BufferFactory.managed().allocate(1).apply { writeByte(1); resetForRead() }
                assertFailsWith<IllegalArgumentException> { quiet.write(heap, 1.seconds) }
            }
        }
    }

    @Test
    fun theServerAcceptsOnlyVersionOneInitials() {
        val table = QuicheConnectionTable()
        // The header carries two 8-byte zero ids. The trailing lambda gives null, so even a header
        // that passes the version and type checks ends as AcceptRefused.
        fun outcome(type: Int, version: Int) =
            table.acceptOrRefuse(ServerHeader(version, type, ByteArray(8), ByteArray(8))) { null }
        // An unknown version is refused as VersionNegotiated, carrying the version it saw.
        assertEquals(AcceptOutcome.Refused(ServerDatagramDrop.VersionNegotiated(0x0a0a0a0a)), outcome(type = 1, version = 0x0a0a0a0a))
        assertEquals(AcceptOutcome.Refused(ServerDatagramDrop.NotInitial), outcome(type = 5, version = 0))
        // Version 1 alone is not enough: type 3 is still NotInitial, so only type 1 with version 1
        // gets past both checks.
        assertEquals(AcceptOutcome.Refused(ServerDatagramDrop.NotInitial), outcome(type = 3, version = 1))
        assertEquals(AcceptOutcome.Refused(ServerDatagramDrop.AcceptRefused), outcome(type = 1, version = 1))
    }

    @Test
    fun silenceAndBackoffRules() {
        // These four cases bound the threshold. Zero at ten seconds never meets it, and three at
        // three seconds falls short. Four at two seconds meets it, and so does one at four
        // seconds.
        assertFalse(SILENT_PATH_THRESHOLD.isMetBy(0, 10.seconds))
        assertFalse(SILENT_PATH_THRESHOLD.isMetBy(3, 3.seconds))
        assertTrue(SILENT_PATH_THRESHOLD.isMetBy(4, 2.seconds))
        assertTrue(SILENT_PATH_THRESHOLD.isMetBy(1, 4.seconds))
        assertEquals(
            InvalidSilenceThreshold.Problem.PatienceUnderFloor,
            assertFailsWith<InvalidSilenceThreshold> { SilenceThreshold(2, 3.seconds, 3.seconds) }.problem,
        )
        // The delay doubles from 250 ms per attempt and is capped. Attempt 9 would be 250 ms × 2^8
        // = 64 s, so it gives 60 s.
        assertEquals(listOf(250.milliseconds, 500.milliseconds, 1.seconds, 60.seconds), listOf(1, 2, 3, 9).map(::backoffBeforeAttempt))
        assertFalse(MigrationResult.Unmoved.Failed.EndpointNotSelectable.retryableWithoutNewInformation())
        assertTrue(MigrationResult.Unmoved.Failed.NoSpareConnectionId.retryableWithoutNewInformation())
        // Only the second reading, Unanswered with its flag true, becomes a trigger. The flow
        // emits exactly one PathStoppedAnswering.
        val verdicts = flowOf(PathLiveness(LivenessVerdict.Fresh, false), PathLiveness(LivenessVerdict.Unanswered, true))
        assertEquals(listOf(MigrationTrigger.PathStoppedAnswering), runBlocking { PathStoppedFlow(verdicts).toList() })
    }

    @Test
    fun closeMessagesNameTheReasonAndSession() {
        val identity = QuicConnectionIdentity(QuicSessionId("ab"), "cd")
        val network = NetworkAtClose(com.elbevel.socket.NetworkState.Offline, 1.seconds)
        assertEquals("bye", QuicCloseException(QuicCloseReason.Graceful, "bye").message)
        // An attributed close appends the reason in brackets and the session id in parentheses. A
        // graceful close without attribution keeps the bare message.
        assertEquals(
            "bye [closed by peer: ApplicationError(code=9, reason=)] (session=ab)",
            QuicCloseException(QuicCloseReason.ByPeer(QuicError.ApplicationError(9)), "bye", attribution = QuicCloseAttribution.Attributed(identity, network)).message,
        )
        // A handshake timeout is a local-only error, so what goes on the wire is NoError.
        assertEquals(QuicError.NoError, QuicError.HandshakeTimeout(1.seconds).wireCloseError())
        // Resolving localhost must list the IPv6 loopback before the IPv4 one.
        assertEquals(listOf("0:0:0:0:0:0:0:1", "127.0.0.1"), resolveCandidates("localhost"))
    }
}
