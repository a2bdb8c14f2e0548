package com.elbevel.socket.testkit.echo

/**
 * Why a mixed-load session ended. Each variant has a stable string [label] for
 * tallying (`PeerEndedStream`, `PeerResetStream`, `WritesStalled(n)`,
 * `ConnectionDead`, `WalkOver`, `ScopeFailed`).
 *
 * - [StreamGone] — the stream is gone but the carrier may still be holdable:
 *   the peer ended its end, the peer reset the stream, or writes stalled.
 *   [StreamGone.WritesStalled] carries its consecutive-timeout count.
 * - [ConnectionDead] — the carrier is gone: the multiplexed connection's underlying I/O scope
 *   failed or was cancelled.
 * - [WalkOver] — the walk finished cleanly.
 * - [ScopeFailed] — the surrounding scope cancelled or ended the session without an identifiable
 *   cause; a connection known to be dead is reported as [ConnectionDead] instead.
 *
 * A sealed interface: the variant set is closed. Each labeled variant is a stateless
 * `data object`; only [StreamGone.WritesStalled] is a data class, because its
 * [StreamGone.WritesStalled.consecutiveTimeouts] count is per-instance state.
 */
sealed interface SessionEnd {
    /** The stable string label for tallying. */
    val label: String

    /**
     * The stream is gone, but the carrier may still be holdable: the
     * stream-scoped exits.
     */
    sealed interface StreamGone : SessionEnd {
        /** The peer ended its end. */
        data object PeerEndedStream : StreamGone {
            /**
             * Labels are plain string literals rather than class names, so they stay fixed if the
             * type is renamed or moved and tallies stay comparable.
             */
            override val label: String = "PeerEndedStream"
        }

        /** The peer reset the stream. */
        data object PeerResetStream : StreamGone {
            override val label: String = "PeerResetStream"
        }

        /**
         * The client stopped accepting writes after [consecutiveTimeouts] consecutive
         * timeouts.
         */
        data class WritesStalled(val consecutiveTimeouts: Int) : StreamGone {
            /**
             * A getter, not a stored value, so the label is built from the count on each read;
             * e.g. a count of 3 gives "WritesStalled(3)", so tallies keep different counts apart.
             */
            override val label: String get() = "WritesStalled($consecutiveTimeouts)"
        }
    }

    /** The carrier is gone: the multiplexed connection's underlying I/O scope failed/cancelled. */
    data object ConnectionDead : SessionEnd {
        /**
         * Sits outside StreamGone because the carrier itself is lost, not just one stream.
         */
        override val label: String = "ConnectionDead"
    }

    /** The walk finished cleanly. */
    data object WalkOver : SessionEnd {
        override val label: String = "WalkOver"
    }

    /**
     * The surrounding scope cancelled or ended the session without an identifiable cause (a
     * connection known to be dead is reported as [ConnectionDead]); tallied apart from every
     * natural end.
     */
    data object ScopeFailed : SessionEnd {
        /**
         * Kept distinct from ConnectionDead and WalkOver so that a cancelled scope is never
         * counted as a natural end.
         */
        override val label: String = "ScopeFailed"
    }
}
