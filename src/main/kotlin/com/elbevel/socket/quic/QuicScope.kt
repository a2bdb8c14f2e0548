package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.flow.ByteStream
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * One established QUIC connection as its user sees it. Coroutines launched in it end with the
 * connection.
 */
public interface QuicScope : CoroutineScope {
    /** Where this connection's read buffers come from. */
    public val bufferFactory: BufferFactory

    /**
     * A StateFlow conflates, so a slow collector may skip Established and see only Closed. Code
     * waiting for a state should test for it rather than expect every transition.
     */
    public val state: StateFlow<QuicConnectionState>

    /** Opens a bidirectional stream; the peer sees it once something is written. */
    public suspend fun openStream(): QuicByteStream

    /** Waits for the next bidirectional stream the peer opens. */
    public suspend fun acceptStream(): QuicByteStream

    /** Moves the connection onto a new local path; see [MigrationResult]. */
    public suspend fun migrate(target: MigrationTarget = MigrationTarget.FreshLocalEndpoint): MigrationResult

    /** Closes the connection with [error] (a clean close by default). */
    public suspend fun close(error: QuicError = QuicError.NoError)

    /** The largest DATAGRAM payload sendable now; [MaxDatagramSize.NotNegotiated] unless both ends enabled them. */
    public val maxDatagramSize: MaxDatagramSize

    /** Sends [buffer]'s remaining bytes as one DATAGRAM; [IllegalStateException] when they were not negotiated. */
    public suspend fun sendDatagram(buffer: ReadBuffer)

    /** The next DATAGRAM from the peer, or null when none arrives within [timeout]. */
    public suspend fun receiveDatagram(timeout: Duration): ReadBuffer?

    /** The certificate the peer presented, or null when it presented none. */
    public suspend fun peerCertificate(): PeerCertificate?

    /** Whether the handshake resumed a session, and what became of early data. */
    public val resumption: QuicResumptionOutcome

    /** The ticket the server issued for a later resumption (client side). */
    public val sessionTicket: QuicSessionTicketState
}

/** A connection handle returned by a [QuicEngine]; the caller closes it. */
public interface QuicConnection : QuicScope

/**
 * One QUIC stream. A write takes every byte from the buffer's position to its limit (waiting for
 * flow-control credit) and leaves the position unchanged; a read returns the bytes that arrived.
 */
public interface QuicByteStream : ByteStream {
    /**
     * In QUIC a stream id is unique only within its connection. Streams from different connections
     * can share one, so it is no key across connections.
     */
    public val streamId: QuicStreamId

    /** Ends this side's sending (FIN); reads go on. */
    public suspend fun shutdownSend()

    /** Abandons sending with application error [code] (RESET_STREAM). */
    public suspend fun reset(code: Long)
}

/** A bound QUIC server. */
public interface QuicServer {
    /** The UDP port it listens on. */
    public val port: Int

    /**
     * Serves every connection, accepted before or after this call, with [handler]; each runs in its
     * own [QuicScope] and the connection closes when it returns.
     */
    public fun connections(handler: suspend QuicScope.() -> Unit)

    /** Stops accepting, closes every connection and releases the socket. */
    public suspend fun close()
}
