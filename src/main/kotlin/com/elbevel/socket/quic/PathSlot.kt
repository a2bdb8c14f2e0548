package com.elbevel.socket.quic

/**
 * State of the path slot of a single migrate attempt.
 *
 * [Kept] slots are the only ones that retain a local endpoint; other [Linked] slots carry only
 * the destination connection id sequence number.
 */
internal sealed interface PathSlot {
    /** A slot tied to a destination connection id sequence number. */
    sealed interface Linked : PathSlot {
        /**
         * Sequence number of the destination connection id this slot is tied to; kept through
         * every linked state until the slot is abandoned.
         */
        val dcidSeq: Long
    }

    /** A linked slot that still holds its local endpoint. */
    sealed interface Kept : Linked {
        /**
         * Only unanswered and answered slots hold this, so probing, validated and active slots
         * cannot return to a local endpoint.
         */
        val localEndpoint: QuicLocalEndpoint
    }

    /** The path is being probed. */
    class Probing(
        override val dcidSeq: Long,
    ) : Linked

    /** The path has not been answered yet. */
    class Unanswered(
        override val dcidSeq: Long,
        override val localEndpoint: QuicLocalEndpoint,
    ) : Kept

    /** The path has been answered. */
    class Answered(
        override val dcidSeq: Long,
        override val localEndpoint: QuicLocalEndpoint,
    ) : Kept

    /** The path was validated. */
    class Validated(
        override val dcidSeq: Long,
    ) : Linked

    /** The path is active. */
    class Active(
        override val dcidSeq: Long,
    ) : Linked

    /** The slot was given up. */
    data object Abandoned : PathSlot
}
