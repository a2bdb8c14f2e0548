package com.elbevel.socket

import com.elbevel.socket.transport.NetworkId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

/**
 * Observable view of the device's network.
 *
 * [state] answers *is an interface up* (best-effort). It does not prove a
 * specific destination is reachable.
 */
interface NetworkMonitor {
    /**
     * Latest observed network state.
     */
    val state: StateFlow<NetworkState>

    /**
     * What this monitor observes and how strong its claim about it is.
     *
     * Defaults to an unknown mechanism with link-only reach, so an implementation
     * that does not declare what it observes is never mistaken for a
     * validated-internet provider.
     */
    val capability: MonitorCapability get() = UndeclaredCapability

    /**
     * Counter of observations delivered by this monitor. Defaults to a counter
     * fixed at `0`.
     */
    val observationCount: StateFlow<Long> get() = NoObservations

    /**
     * One [NetworkObservation] per observed state. The default wraps each [state]
     * value as [NetworkObservation.Unsequenced].
     */
    val observations: Flow<NetworkObservation> get() =
        state.map { NetworkObservation.Unsequenced(it) }

    /**
     * The link's current quality estimate. Defaults to [LinkQuality.Unavailable].
     */
    val linkQuality: StateFlow<LinkQuality> get() = NoLinkQuality

    /** Stop observation and release OS resources. */
    fun close()

    /**
     * The observationCount, observations and linkQuality defaults are kept: the count stays at 0,
     * the quality stays Unavailable, and the single state value is wrapped as Unsequenced.
     */
    companion object {
        /**
         * Monitor that always reports a routable network with unobserved internet
         * access. Its state never changes.
         */
        public val alwaysAvailable: NetworkMonitor get() = AlwaysAvailable

        /**
         * Install [monitor] as the process-wide default returned by [processDefault].
         */
        public fun installProcessDefault(monitor: NetworkMonitor) {
            // A plain @Volatile write, so the last install wins and a later processDefault() call
            // sees it. A monitor replaced here is not closed.
            installed = monitor
        }

        // One shared instance backs every alwaysAvailable read, because the getter returns this
        // stored object rather than building a new one.
        private val AlwaysAvailable: NetworkMonitor = object : NetworkMonitor {
            // The state is never written after construction, so collectors get the Routable value
            // once and nothing after it.
            override val state: StateFlow<NetworkState> = MutableStateFlow(
                NetworkState.Routable(
                    id = NetworkId.Unidentified,
                    internet = InternetAccess.Unobserved,
                ),
            )
            // Nothing is held, so there is nothing to release, and calling close() leaves state
            // unchanged.
            override fun close() {}

            // A fixed value backed by no OS network signal, so the reach is only asserted.
            override val capability: MonitorCapability = MonitorCapability(
                MonitorMechanism.Static,
                ReachResolution.Asserted,
            )
        }

        // The explicitly installed process-wide default. Null until set via
        // [installProcessDefault]; read by [processDefault] before falling back to
        // the platform default.
        @Volatile private var installed: NetworkMonitor? = null

        /**
         * Clears any monitor installed with [installProcessDefault]. For tests.
         */
        fun resetProcessDefaultForTesting() {
            // Only the installed slot is cleared; the lazily built platform default stays cached,
            // so processDefault() falls back to that same instance.
            installed = null
        }

        /**
         * The monitor installed with [installProcessDefault], or `null` if none has
         * been installed.
         */
        @PublishedApi
        internal fun installedProcessDefaultOrNull(): NetworkMonitor? = installed
    }
}

/**
 * Default capability: unknown mechanism with link-only reach.
 */
private val UndeclaredCapability = MonitorCapability(MonitorMechanism.Unknown, ReachResolution.LinkOnly)

/**
 * Default observation counter: fixed at `0`.
 */
private val NoObservations: StateFlow<Long> = MutableStateFlow(0L)

/**
 * Default link quality: always [LinkQuality.Unavailable].
 */
private val NoLinkQuality: StateFlow<LinkQuality> = MutableStateFlow(LinkQuality.Unavailable)

/**
 * Emits the [NetworkId] each time the path changes.
 *
 * Consecutive equal ids are suppressed, and the initial value is dropped via
 * `drop(1)`, so only later transitions are emitted.
 */
public fun NetworkMonitor.pathChanges(): Flow<NetworkId> =
    state
        .map { it.networkId }
        .distinctUntilChanged()
        .drop(1)
