package com.elbevel.socket.testkit.echo

/**
 * The closed set of reasons an echo session ended, each with a short [label].
 */
sealed interface SessionEnd {
    /**
     * Only WritesStalled builds its label from data; every other label is fixed.
     */
    val label: String

    /** A healthy walk-over. */
    data object WalkOver : SessionEnd {
        override val label = "WalkOver"
    }

    /** The multiplexed connection's underlying I/O scope failed/cancelled. */
    data object ConnectionDead : SessionEnd {
        override val label = "ConnectionDead"
    }

    /**
     * The session scope ended without an identifiable cause. Distinct from [ConnectionDead]:
     * it does not assert that the connection died.
     */
    data object ScopeFailed : SessionEnd {
        /**
         * Use this only when no cause is known; a dead connection should be reported as
         * ConnectionDead instead.
         */
        override val label = "ScopeFailed"
    }

    /**
     * The stream is gone. The multiplexed connection itself may be alive, so this is
     * distinct from [ConnectionDead].
     */
    sealed interface StreamGone : SessionEnd {
        /** The peer held the stream open but writes stalled for [consecutiveTimeouts] probes. */
        data class WritesStalled(
            val consecutiveTimeouts: Int,
        ) : StreamGone {
            /**
             * The count is part of the label, so stalls of different lengths give distinct labels.
             */
            override val label: String
                get() = "WritesStalled($consecutiveTimeouts)"
        }

        /** The peer reset the stream. */
        data object PeerResetStream : StreamGone {
            override val label = "PeerResetStream"
        }

        /** The peer ended the stream. */
        data object PeerEndedStream : StreamGone {
            override val label = "PeerEndedStream"
        }
    }
}
