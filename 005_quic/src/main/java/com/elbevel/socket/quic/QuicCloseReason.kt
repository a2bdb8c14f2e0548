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
