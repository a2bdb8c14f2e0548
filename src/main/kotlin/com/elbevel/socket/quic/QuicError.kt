package com.elbevel.socket.quic

import kotlin.time.Duration

/**
 * A QUIC error. [code] is the wire code of a CONNECTION_CLOSE; errors that never go on the wire
 * (they describe a local verdict) carry a negative code.
 */
public sealed interface QuicError {
    public val code: Long

    /** A clean close. */
    public data object NoError : QuicError {
        /**
         * Zero is the wire NO_ERROR code.
         */
        override val code: Long get() = 0L
    }

    /** A transport-level error ([code] from RFC 9000 §20.1), with the peer's or our [reason]. */
    public data class TransportError(override val code: Long, val reason: String = "") : QuicError

    /** An application-level error [code], with [reason]. */
    public data class ApplicationError(override val code: Long, val reason: String = "") : QuicError

    /** The handshake did not complete within [bound]. */
    public data class HandshakeTimeout(val bound: Duration) : QuicError {
        /**
         * Negative codes mark local verdicts that never go in a CONNECTION_CLOSE. -1 and -2 must
         * stay distinct so the two timeouts can be told apart by code.
         */
        override val code: Long get() = -1L
    }

    /** The connection was idle for longer than the negotiated idle timeout. */
    public data object IdleTimeout : QuicError {
        override val code: Long get() = -2L
    }
}
