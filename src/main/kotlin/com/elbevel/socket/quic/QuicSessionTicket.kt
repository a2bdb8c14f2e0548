package com.elbevel.socket.quic

/** A session ticket a client saved from one connection, to resume with on a later one. */
public class QuicSessionTicket(
    bytes: ByteArray,
) {
    /**
     * Copied on entry and again on every read of bytes, so no array outside this object shares
     * storage with the ticket. As this is not a data class, equality is identity.
     */
    private val blob = bytes.copyOf()

    /** A copy of the ticket's bytes. */
    public val bytes: ByteArray get() = blob.copyOf()

    /** The ticket stays out of logs. */
    override fun toString(): String = "QuicSessionTicket(${blob.size} bytes)"
}

/** What happened to data a resumed client sent before the handshake finished. */
public sealed interface QuicEarlyDataOutcome {
    /** The server took the 0-RTT data. */
    public data object Accepted : QuicEarlyDataOutcome

    /** No early data was offered on this connection. */
    public data object NotOffered : QuicEarlyDataOutcome

    /** The client sent early data, and the library cannot tell it whether the server took it. */
    public data object Unconfirmed : QuicEarlyDataOutcome
}

/** Why a connection ran a full handshake instead of resuming. */
public sealed interface QuicFullHandshakeReason {
    /** The client had no ticket to offer. */
    public data object NoTicket : QuicFullHandshakeReason

    /** The server did not accept the ticket offered. */
    public data object TicketRejected : QuicFullHandshakeReason
}

/** Session-ticket key material that is not [QuicSessionTicketKeys.Shared.KEY_BYTES] long. */
public class InvalidSessionTicketKeyException(
    public val actual: Int,
) : IllegalArgumentException(
        "session-ticket key material must be ${QuicSessionTicketKeys.Shared.KEY_BYTES} bytes, got $actual",
    )
