package com.elbevel.socket.quic

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * How long [com.elbevel.socket.quic.QuicConnection.close] waits for the peer to
 * acknowledge the close before returning anyway.
 */
public sealed interface QuicCloseLinger {
    /** Complete the close without waiting for the peer's acknowledgement. */
    public data object Immediate : QuicCloseLinger

    /**
     * Wait for our CONNECTION_CLOSE to be acknowledged, bounded by [bound].
     */
    public data class UntilPeerDone(
        public val bound: Duration,
    ) : QuicCloseLinger {
        init {
            // Zero or negative bounds are rejected; a close that should not wait must use
            // Immediate instead.
            require(bound.isPositive()) { "close linger bound must be positive" }
        }
    }

    public companion object {
        /** Waits up to three seconds for the peer. */
        public val Default: QuicCloseLinger = UntilPeerDone(bound = 3.toDuration(DurationUnit.SECONDS))
    }
}
