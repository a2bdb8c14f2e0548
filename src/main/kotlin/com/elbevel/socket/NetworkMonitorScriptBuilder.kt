package com.elbevel.socket

import kotlin.time.Duration

/**
 * Builds a [NetworkMonitorScript].
 *
 * Offsets are **cumulative**: `after(2.seconds)` lands two seconds after the running offset,
 * not two seconds after playback starts.
 */
public class NetworkMonitorScriptBuilder {
    /**
     * Entries here are kept in recording order, which the script constructor later validates as
     * non-decreasing.
     */
    private val transitions = mutableListOf<NetworkMonitorScript.Transition>()
    /**
     * The running offset: after() adds to it, stateAt() jumps it forward, so after(1s) then
     * after(2s) lands at 3s.
     */
    private var cursor: Duration = Duration.ZERO

    /** Advances the cursor by [delay], then lets [block] record transitions at that point. */
    public fun after(
        delay: Duration,
        block: TransitionWindow.() -> Unit,
    ) {
        // A negative delay would move the cursor backwards and let later transitions precede
        // earlier ones.
        require(delay >= Duration.ZERO) { "after() delay $delay is negative" }
        cursor += delay
        TransitionWindow(cursor).block()
    }

    /**
     * Records a transition at an explicit [at] offset, and moves the cursor to it.
     *
     * Use [after] for the common case.
     */
    public fun stateAt(
        at: Duration,
        state: NetworkState,
        droppedBefore: Long = 0,
    ) {
        // An offset equal to the cursor is accepted, so stateAt can share the instant of the last
        // after() window.
        require(at >= cursor) {
            "stateAt($at) precedes the running offset $cursor; " +
                "offsets must be scheduled in non-decreasing order"
        }
        transitions.add(NetworkMonitorScript.Transition(at, state, droppedBefore))
        cursor = at
    }

    /** A snapshot of the transitions recorded so far, in recording order. */
    internal fun build(): List<NetworkMonitorScript.Transition> = transitions.toList()

    /**
     * Inner, so state() appends to the builder's own list; every state() in one window shares the
     * same offset.
     */
    public inner class TransitionWindow(
        private val at: Duration,
    ) {
        public fun state(
            state: NetworkState,
            droppedBefore: Long = 0,
        ) {
            // droppedBefore is not checked here; a negative count fails only when the script is
            // constructed.
            transitions.add(NetworkMonitorScript.Transition(at, state, droppedBefore))
        }
    }
}
