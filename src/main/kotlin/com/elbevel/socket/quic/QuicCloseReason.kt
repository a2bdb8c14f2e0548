package com.elbevel.socket.quic

/**
 * Why the QUIC connection terminated.
 */
public sealed interface QuicCloseReason {
    /** Normal graceful closure. */
    public data object Graceful : QuicCloseReason

    /** Closed by the remote peer (inspect [error] for details). */
    public data class ByPeer(
        val error: QuicError,
    ) : QuicCloseReason

    /** Closed by us. */
    public data class ByLocal(
        val error: QuicError,
    ) : QuicCloseReason

    /**
     * Reason not available.
     */
    public data object Unspecified : QuicCloseReason
}

/** The error the reason carries; [QuicError.NoError] for a graceful or unexplained close. */
internal fun QuicCloseReason.errorOrNoError(): QuicError = errorOrNull ?: QuicError.NoError

/** One-line human description of the reason. */
internal fun QuicCloseReason.describe(): String = when (this) {
    QuicCloseReason.Graceful -> "closed gracefully"
    is QuicCloseReason.ByPeer -> "closed by peer: $error"
    is QuicCloseReason.ByLocal -> "closed locally: $error"
    QuicCloseReason.Unspecified -> "closed for an unspecified reason"
}
