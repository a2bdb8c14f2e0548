package com.elbevel.socket.quic

import com.elbevel.socket.SocketClosedException

/** A connection or stream closed because of a QUIC [closeReason]. */
public class QuicCloseException(
    public val closeReason: QuicCloseReason,
    message: String,
    cause: Throwable? = null,
    /**
     * Where the session's network stood when it closed. Defaults to
     * [QuicCloseAttribution.Unattributed].
     */
    public val attribution: QuicCloseAttribution = QuicCloseAttribution.Unattributed,
) : SocketClosedException(withReason(message, closeReason, attribution), cause) {
    /**
     * Derived from the reason on every read rather than stored, so it can never disagree with
     * closeReason.
     */
    public val quicError: QuicError get() = closeReason.errorOrNoError()

    @Deprecated(
        message =
            "Construct with a QuicCloseReason: a bare QuicError cannot say which side " +
                "closed the connection, nor distinguish a graceful close from an " +
                "unexplained teardown.",
        replaceWith =
            ReplaceWith(
                "QuicCloseException(QuicCloseReason.ByLocal(quicError), message, cause, attribution)",
            ),
    )
    /**
     * Maps NoError to Unspecified, since a bare NoError cannot say whether the close was graceful
     * or by which side; any other error is treated as a local close.
     */
    public constructor(
        quicError: QuicError,
        message: String,
        cause: Throwable? = null,
        attribution: QuicCloseAttribution = QuicCloseAttribution.Unattributed,
    ) : this(
        closeReason = if (quicError is QuicError.NoError) QuicCloseReason.Unspecified else QuicCloseReason.ByLocal(quicError),
        message = message,
        cause = cause,
        attribution = attribution,
    )

    private companion object {
        /**
         * Appends a description of the reason to the message, except for a graceful
         * close or a non-unspecified reason carrying no error, and appends the
         * session when the close is attributed.
         */
        fun withReason(
            message: String,
            reason: QuicCloseReason,
            attribution: QuicCloseAttribution,
        ): String {
            val carrying =
                when {
                    // A graceful close adds nothing, because there is no failure to describe.
                    reason is QuicCloseReason.Graceful -> message
                    // Unspecified is always described even without an error, so an unexplained
                    // teardown is visible in the message.
                    reason is QuicCloseReason.Unspecified -> "$message [${reason.describe()}]"
                    // A side-attributed reason whose error is NoError adds nothing; e.g. a local
                    // close with NoError keeps the bare message.
                    reason.errorOrNoError() !is QuicError.NoError -> "$message [${reason.describe()}]"
                    else -> message
                }
            // The session suffix is appended after the reason, so an attributed unspecified close
            // reads "message [reason] (session=...)".
            return when (attribution) {
                QuicCloseAttribution.Unattributed -> carrying
                is QuicCloseAttribution.Attributed ->
                    "$carrying (session=${attribution.identity.session})"
            }
        }
    }
}
