package com.elbevel.socket

import com.elbevel.socket.transport.NetworkId
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A finite model of a [NetworkMonitor]'s life: a capability, a starting state, and a script
 * of transitions, each fired `at` an offset from the moment the monitor starts.
 *
 * [transitions] must be in non-decreasing `at` order, with offsets measured from a single
 * start, and [duration] relies on the last element being the latest. The order is validated
 * on construction rather than assumed, together with the other invariants: every state must
 * be producible under the declared resolution, a static monitor has no transitions, and no
 * offset or dropped count is negative.
 */
public class NetworkMonitorScript internal constructor(
    val capability: MonitorCapability,
    val initialState: NetworkState,
    val transitions: List<Transition>,
) {
    /**
     * Every check throws IllegalArgumentException, so a script that violates an invariant never
     * exists.
     */
    init {
        // The initial state gets the same resolution check as every transition, since playback
        // exposes it before anything fires.
        require(capability.resolution.permits(initialState)) {
            "initial state $initialState is not producible by a monitor declaring ${capability.resolution}"
        }
        // Only an empty transition list passes for Static; steady() relies on that by building its
        // script with emptyList().
        require(capability.mechanism != MonitorMechanism.Static || transitions.isEmpty()) {
            "a ${MonitorMechanism.Static} monitor cannot transition, but the script has ${transitions.size}"
        }
        // Starting at zero lets the first transition's order check accept any non-negative offset,
        // including zero itself.
        var previous = Duration.ZERO
        transitions.forEachIndexed { index, transition ->
            require(transition.at >= Duration.ZERO) {
                "transition[$index] at ${transition.at} is negative; offsets are measured from the start of playback"
            }
            // Equal offsets pass, so several transitions may share one instant; they keep list
            // order, and duration still reads the last.
            require(transition.at >= previous) {
                "transition[$index] at ${transition.at} precedes transition[${index - 1}] at $previous; " +
                    "a script must be non-decreasing in time"
            }
            // A state the declared resolution cannot produce is rejected here, so playback never
            // emits one the capability rules out.
            require(capability.resolution.permits(transition.state)) {
                "transition[$index] state ${transition.state} is not producible by a monitor " +
                    "declaring ${capability.resolution}"
            }
            require(transition.droppedBefore >= 0) {
                "transition[$index] droppedBefore ${transition.droppedBefore} is negative; " +
                    "a gap counts observations that went missing"
            }
            // Only the previous offset is kept; comparing each element with its neighbour proves
            // the whole list is non-decreasing.
            previous = transition.at
        }
    }

    /**
     * One scripted observation.
     */
    public data class Transition(
        /** Offset from when playback starts. */
        val at: Duration,
        val state: NetworkState,
        /** Observations that went missing immediately before this one. A non-negative count. */
        val droppedBefore: Long = 0,
    )

    /**
     * The script ends here: nothing fires after [duration], so the state reached is durable.
     * An empty script has a duration of zero.
     */
    public val duration: Duration
        get() = transitions.lastOrNull()?.at ?: Duration.ZERO

    /**
     * The default pairs Static with Asserted, so the Routable default state has to pass permits()
     * for that resolution.
     */
    public companion object {
        /** A monitor that never transitions: one state, fixed before anything starts. */
        public fun steady(
            state: NetworkState = NetworkState.Routable(NetworkId.Unidentified, InternetAccess.Unobserved),
            capability: MonitorCapability =
                MonitorCapability(
                    mechanism = MonitorMechanism.Static,
                    resolution = ReachResolution.Asserted,
                ),
        ): NetworkMonitorScript = NetworkMonitorScript(capability, state, emptyList())
    }
}

/**
 * Builds a [NetworkMonitorScript].
 *
 * The default capability is `PlatformSignalled`/`RouteAndInternet`. A test exercising a
 * weaker monitor passes one explicitly.
 */
public fun networkMonitorScript(
    capability: MonitorCapability =
        MonitorCapability(
            mechanism = MonitorMechanism.PlatformSignalled,
            resolution = ReachResolution.RouteAndInternet,
        ),
    initialState: NetworkState = NetworkState.Unknown,
    block: NetworkMonitorScriptBuilder.() -> Unit,
): NetworkMonitorScript {
    // A fresh builder per call, so its cursor always starts at zero and offsets are measured from
    // playback start.
    val builder = NetworkMonitorScriptBuilder()
    builder.block()
    // All script validation happens in this constructor, so a bad block fails here and not while
    // recording.
    return NetworkMonitorScript(capability, initialState, builder.build())
}

/**
 * Plays this script as a running [NetworkMonitor] in [scope]: it opens in [NetworkMonitorScript.initialState]
 * and records each transition at its offset from now, stamped past the observations dropped before it.
 * [NetworkMonitor.close] stops playback and keeps the state reached.
 */
public fun NetworkMonitorScript.play(scope: CoroutineScope): NetworkMonitor {
    val script = this
    val current = MutableStateFlow(initialState)
    val relay = ObservationRelay(current)
    val playback = scope.launch {
        var elapsed = Duration.ZERO
        for (transition in transitions) {
            delay(transition.at - elapsed)
            elapsed = transition.at
            relay.recordAfterGap(transition.state, transition.droppedBefore)
        }
    }
    return object : NetworkMonitor {
        override val state: StateFlow<NetworkState> = current.asStateFlow()
        override val capability: MonitorCapability get() = script.capability
        override val observationCount: StateFlow<Long> get() = relay.count
        override val observations: Flow<NetworkObservation> get() = relay.observations

        override fun close() = playback.cancel()
    }
}
