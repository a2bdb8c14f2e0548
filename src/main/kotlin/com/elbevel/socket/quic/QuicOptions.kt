package com.elbevel.socket.quic

import com.elbevel.socket.quic.trace.QuicTraceCapture
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * QUIC-protocol settings of one connection or server.
 *
 * [alpn] lists the application protocols in preference order. [verifyPeer] checks the peer's
 * certificate against the system trust store. [keepAliveInterval] sends an ack-eliciting packet when
 * the connection has been quiet that long (null: never).
 */
public data class QuicOptions(
    public val alpn: List<String>,
    public val idleTimeout: Duration = 30.seconds,
    public val verifyPeer: Boolean = true,
    public val keepAliveInterval: Duration? = null,
    /** Flow-control credit the peer gets for the whole connection, in bytes. */
    public val maxData: Long = 16L * 1024 * 1024,
    /** Flow-control credit the peer gets on each stream, in bytes. */
    public val maxStreamData: Long = 1024L * 1024,
    /** How many bidirectional streams the peer may open. */
    public val maxStreams: Long = 100,
    /** Whether DATAGRAM frames are negotiated. */
    public val datagrams: Boolean = false,
    /** Whether 0-RTT early data is offered (client) or accepted (server). */
    public val earlyData: Boolean = false,
    /** A saved ticket a client resumes with. */
    public val sessionTicket: QuicSessionTicket? = null,
    /** How a server scopes its session-ticket keys. */
    public val sessionTicketKeys: QuicSessionTicketKeys = QuicSessionTicketKeys.PerServer,
    /** Whether the peer may migrate this connection (announced in the transport parameters). */
    public val activeMigration: Boolean = true,
    public val migration: MigrationPolicy = MigrationPolicy.Manual,
    public val networkMonitor: NetworkMonitorSource = NetworkMonitorSource.ProcessDefault,
    public val trace: QuicTraceCapture? = null,
    public val closeLinger: QuicCloseLinger = QuicCloseLinger.Default,
)
