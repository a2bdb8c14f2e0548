package com.elbevel.socket

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onSubscription

/**
 * The publish→observe relay: recorded state values reach observers in publication order with
 * **no deduplication**. Recurring values are never collapsed: they are measured answers, not
 * duplicates, and each is stamped with a sequence as it is recorded.
 */
internal class ObservationRelay(private val state: MutableStateFlow<NetworkState>) {
    /** The latest sequenced observation: every subscriber's opening. */
    private val latest = MutableStateFlow(
        NetworkObservation.Sequenced(state = state.value, sequence = ObservationSequence.None),
    )
    /**
     * Holds the sequence value of the latest record; publish never touches it, so it can lag
     * behind the state after an injection.
     */
    private val _count = MutableStateFlow(0L)

    /** The sequence of the latest recorded observation — diagnostics only, never a readiness signal. */
    val count: StateFlow<Long> = _count.asStateFlow()

    /** The sequenced feed of recorded observations; the oldest are dropped when the buffer is full. */
    private val relayed =
        MutableSharedFlow<NetworkObservation.Sequenced>(replay = 0, OBSERVATION_BUFFER, BufferOverflow.DROP_OLDEST)

    /**
     * Every recorded conclusion, strictly after the opening: each subscriber first receives the latest
     * observation, then only observations with a later sequence.
     */
    val observations: Flow<NetworkObservation> = relayed.onSubscription { emit(latest.value) }.strictlyAfterTheOpening()

    /**
     * Unsequenced external injection: overwrites the state without relaying it and without
     * advancing the sequence.
     */
    fun publish(newState: NetworkState) {
        // The state flow is updated before latest, so a subscriber opening now already sees the
        // new value.
        state.value = newState
        // Keeps the old sequence, so the strictly-later filter passes no copy of this value to
        // existing subscribers; only new subscribers see it as their opening.
        latest.value = NetworkObservation.Sequenced(newState, latest.value.sequence)
    }

    /** A measured conclusion: overwrite and relay — even when the value is unchanged. */
    fun record(newState: NetworkState) = recordAfterGap(newState, dropped = 0L)

    /**
     * A measured conclusion recorded after [dropped] observations went missing: its sequence lands
     * `dropped + 1` past the latest one, `0` being contiguity.
     */
    fun recordAfterGap(newState: NetworkState, dropped: Long) {
        // A negative gap would let a sequence go backwards, and the strictly-later filter would
        // then drop it.
        require(dropped >= 0) { "dropped $dropped is negative; a gap counts observations that went missing" }
        // Example: latest sequence 5 with dropped 2 stamps 8, so a consumer holding 5 computes 8 -
        // 5 - 1 = 2 missed.
        val emitted = NetworkObservation.Sequenced(
            state = newState,
            sequence = ObservationSequence(latest.value.sequence.value + dropped + 1L),
        )
        state.value = newState
        latest.value = emitted
        _count.value = emitted.sequence.value
        // With a 64-slot buffer and DROP_OLDEST, tryEmit never suspends or fails; a slow
        // subscriber loses its oldest entries instead and sees a gap in sequences.
        relayed.tryEmit(emitted)
    }

    /** Relay the current conclusion again (it was recomputed; its value did not change). */
    fun recordUnchanged() = record(latest.value.state)

    companion object {
        const val OBSERVATION_BUFFER = 64
    }
}

/**
 * Passes the first observation (the opening), then only observations whose sequence is strictly
 * later than the last one passed.
 */
internal fun Flow<NetworkObservation.Sequenced>.strictlyAfterTheOpening(): Flow<NetworkObservation> = flow {
    // The opening passes even at sequence None, which a strictly-later test alone would reject
    // against the initial mark.
    var openingPassed = false
    var last = ObservationSequence.None
    collect { observation ->
        if (!openingPassed || observation.sequence > last) {
            openingPassed = true
            last = observation.sequence
            emit(observation)
        }
    }
}
