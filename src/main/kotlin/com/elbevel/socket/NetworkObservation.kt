package com.elbevel.socket

/**
 * One datum flowing out of a [NetworkMonitor].
 *
 * Whether an observation carries an ordering stamp is part of its **type**, so reading it
 * takes an exhaustive `when`, and a sequenced datum cannot lack its stamp nor an unsequenced
 * one have it.
 */
public sealed interface NetworkObservation {
    /**
     * Present on both variants, so code that only needs the state can read it without branching on
     * sequencing.
     */
    public val state: NetworkState

    /** A datum that carries an ordering stamp. */
    public data class Sequenced(
        override val state: NetworkState,
        val sequence: ObservationSequence,
    ) : NetworkObservation

    /** A datum without an ordering stamp. */
    public data class Unsequenced(
        override val state: NetworkState,
    ) : NetworkObservation
}
