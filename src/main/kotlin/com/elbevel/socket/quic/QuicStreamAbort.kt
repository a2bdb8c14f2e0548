package com.elbevel.socket.quic

/**
 * Why a stream send direction was closed abnormally. Callers match on the
 * subtype and read [applicationErrorCode] when they need it.
 */
internal sealed interface QuicStreamAbort {
    /**
     * Every subtype carries a code, so callers can read it without first matching on the kind of
     * abort.
     */
    val applicationErrorCode: QuicAppErrorCode

    /** Peer sent STOP_SENDING — they no longer want our stream. */
    data class StopSending(
        override val applicationErrorCode: QuicAppErrorCode,
    ) : QuicStreamAbort

    /** Peer sent RESET_STREAM — they aborted their own send direction. */
    data class ResetStream(
        override val applicationErrorCode: QuicAppErrorCode,
    ) : QuicStreamAbort

    /** A stream closure was reported without specifying which way. */
    data class Unspecified(
        override val applicationErrorCode: QuicAppErrorCode,
    ) : QuicStreamAbort
}
