/*
 * Defines an abstract JUnit suite of QUIC server tests that each concrete subclass runs against
 * its own TLS material. Every test calls runQuicTest, passes its work through the overridable
 * wrapTestBody hook, and delegates to a body function named after the test. Most body functions
 * take the runQuicTest receiver, while the two that check binding and shutdown take no argument.
 * The shared helpers readExactly, replyTagged and roundTrip hold the read, reply and
 * client-connect steps, and the assert hooks hold expectations that subclasses may override.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.freeIfNeeded
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds
import org.junit.Test

abstract class QuicServerTestSuite {
    // Hook for subclasses to wrap every test body.
    protected open suspend fun wrapTestBody(block: suspend () -> Unit) = block()
    /**
     * Each subclass must supply these four TLS inputs, since no certificate or key material is
     * built anywhere in the suite.
     */
    abstract fun testTlsConfig(): QuicTlsConfig
    abstract fun localhostTlsConfig(): QuicTlsConfig
    abstract fun localhostCertPem(): String
    abstract fun unrelatedCaPem(): String


    /**
     * These options offer exactly one ALPN, "test", so under standard ALPN negotiation only a peer
     * that also offers "test" can agree with them.
     */
    val testQuicOptions =
        QuicOptions(
            alpn = listOf("test"),
            idleTimeout = 10.seconds,
        )

    /**
     * Each test follows one pattern: wrapTestBody lets a subclass run code around the body, and
     * this@runQuicTest passes runQuicTest's receiver to the body by an explicit label.
     */
    @Test
    fun serverBindsAndReportsPort() =
        runQuicTest {
            wrapTestBody { serverBindsAndReportsPortBody() }
        }

    @Test
    fun serverAcceptsConnection() =
        runQuicTest {
            wrapTestBody { serverAcceptsConnectionBody(this@runQuicTest) }
        }

    @Test
    fun echoSingleStream() =
        runQuicTest {
            wrapTestBody { echoSingleStreamBody(this@runQuicTest) }
        }

    @Test
    fun writeRejectsABufferWithoutNativeMemoryAsTheCapabilitySays() =
        runQuicTest {
            wrapTestBody { writeRejectsABufferWithoutNativeMemoryAsTheCapabilitySaysBody(this@runQuicTest) }
        }

    // Fills until `length` bytes arrive.
    internal suspend fun readExactly(
        stream: QuicByteStream,
        length: Int,
    ): String {
        val received = StringBuilder()
        // The target is counted in decoded UTF-16 chars, not bytes, and whole chunks are appended.
        // With length 10 and chunks of 4 and 6, the loop reads twice; a single 12-char chunk ends
        // the loop with 12.
        while (received.length < length) {
            val data = stream.read(5.seconds)
            // Any result other than Data, such as End or Reset, fails the test and reports how
            // much had arrived.
            assertIs<ReadResult.Data>(data, "echo ended after ${received.length}/$length bytes")
            try {
                received.append(data.buffer.readString(data.buffer.remaining(), Charset.UTF8))
            } finally {
                // The buffer is freed even when decoding throws, so a failed read does not leave
                // it allocated.
                data.buffer.freeIfNeeded()
            }
        }
        return received.toString()
    }

    @Test
    fun alpnDemux_twoProtocolsShareOneListener() =
        runQuicTest {
            wrapTestBody { alpnDemux_twoProtocolsShareOneListenerBody(this@runQuicTest) }
        }

    // Reads one chunk, replies `"$tag:$text"` on the same stream, then closes it.
    internal suspend fun QuicScope.replyTagged(
        stream: QuicByteStream,
        tag: String,
    ) {
        // The scoped read decodes the whole chunk inside the lambda, so only the resulting String
        // escapes the read.
        val frame = stream.read(5.seconds) { buffer -> buffer.readString(buffer.remaining(), Charset.UTF8) }
        // When the read yields no Data, no reply is written, but the stream is still closed below.
        if (frame is ScopedRead.Data) {
            val text = frame.value
            // The size counts chars, which equals the UTF-8 byte count only for ASCII. With tag
            // "a" and text "hi", the buffer holds 1 + 1 + 2 = 4 bytes: "a:hi".
            val out = BufferFactory.deterministic().allocate(tag.length + 1 + text.length)
            out.writeString("$tag:$text", Charset.UTF8)
            // The buffer is switched from writing to reading before it is handed to write.
            out.resetForRead()
            stream.write(out, 5.seconds)
        }
        // The stream is closed whether or not a reply was sent.
        stream.close()
    }

    // One client round trip, connecting with only `alpn` offered.
    internal suspend fun roundTrip(
        port: Int,
        alpn: String,
    ): Pair<String, String> =
        withQuicConnection(
            host = "localhost",
            port = port,
            options = QuicOptions(alpn = listOf(alpn), idleTimeout = 10.seconds),
            timeout = 10.seconds,
        ) {
            // The body runs inside the connection opened with a 10-second connect timeout and
            // returns the pair used as this helper's result.
            roundTripBody()
        }

    @Test
    fun sharedPort_quicAndANonQuicProtocolCoexist() =
        runQuicTest {
            wrapTestBody { sharedPort_quicAndANonQuicProtocolCoexistBody(this@runQuicTest) }
        }

    @Test
    fun sharedPort_aClientCanRideAPortItDoesNotOwn() =
        runQuicTest {
            wrapTestBody { sharedPort_aClientCanRideAPortItDoesNotOwnBody(this@runQuicTest) }
        }

    // An inbound RESET_STREAM must surface as the Reset arm rather than End.
    protected open fun assertResetObservedByPeer(resultClassName: String?) =
        assertEquals(
            "Reset",
            resultClassName,
            "a peer RESET_STREAM must surface as the Reset arm (ReadResult.Reset / ScopedRead.Reset \u2014 the two mirror each other, hence the bare simple name); every stream-level quiche error collapsing to End is issue #398",
        )

    @Test
    fun clientResetStreamIsObservedByServer() =
        runQuicTest {
            wrapTestBody { clientResetStreamIsObservedByServerBody(this@runQuicTest) }
        }

    @Test
    fun peerStreamResetSurfacesAsStreamErrorAndConnectionStaysUsable() =
        runQuicTest {
            wrapTestBody { peerStreamResetSurfacesAsStreamErrorAndConnectionStaysUsableBody(this@runQuicTest) }
        }

    // Application error code expected in the peer's CONNECTION_CLOSE.
    internal val connectionCloseAppCode = 0xBEEFL

    /**
     * The whole ByPeer wrapper is compared, so a close attributed locally, or one carrying any
     * other application code, fails the check.
     */
    protected open fun assertConnectionCloseErrorObservedByPeer(observed: QuicCloseReason) {
        assertEquals(
            QuicCloseReason.ByPeer(QuicError.ApplicationError(connectionCloseAppCode)),
            observed,
            "the peer's CONNECTION_CLOSE must round-trip as a typed QuicError attributed to the peer",
        )
    }

    /**
     * This test is open, unlike most in the suite, so a subclass can override it.
     */
    @Test
    open fun connectionCloseWithErrorIsObservedByPeer() =
        runQuicTest {
            wrapTestBody { connectionCloseWithErrorIsObservedByPeerBody(this@runQuicTest) }
        }

    // Pinned trust: the correct CA anchor handshakes and echoes; an unrelated anchor rejects the peer.

    @Test
    fun pinnedCorrectCaAnchorHandshakeAndEchoSucceed() =
        runQuicTest {
            wrapTestBody { pinnedCorrectCaAnchorHandshakeAndEchoSucceedBody(this@runQuicTest) }
        }

    @Test
    fun pinnedWrongCaAnchorRejectsPeer() =
        runQuicTest {
            wrapTestBody { pinnedWrongCaAnchorRejectsPeerBody(this@runQuicTest) }
        }

    @Test
    fun halfCloseAllowsReadAfterSendFin() =
        runQuicTest {
            wrapTestBody { halfCloseAllowsReadAfterSendFinBody(this@runQuicTest) }
        }

    // The server's reply sent around the peer's CONNECTION_CLOSE must still be delivered.
    @Test
    fun halfCloseReplyIsDeliveredAfterPeerConnectionClose() =
        runQuicTest(timeout = 25.seconds) {
            wrapTestBody { halfCloseReplyIsDeliveredAfterPeerConnectionCloseBody(this@runQuicTest) }
        }

    @Test
    fun multipleConnections() =
        runQuicTest {
            wrapTestBody { multipleConnectionsBody(this@runQuicTest) }
        }

    @Test
    fun serverCloseIsClean() =
        runQuicTest {
            wrapTestBody { serverCloseIsCleanBody() }
        }

    // Repeated bind/connect/close cycles must each tear down cleanly.
    @Test
    fun rapidBindConnectCloseCyclesAreClean() =
        runQuicTest {
            wrapTestBody { rapidBindConnectCloseCyclesAreCleanBody(this@runQuicTest) }
        }
}
