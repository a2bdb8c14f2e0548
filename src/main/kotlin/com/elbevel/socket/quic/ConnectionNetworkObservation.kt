package com.elbevel.socket.quic

import com.elbevel.socket.NetworkMonitor
import com.elbevel.socket.NetworkState
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch

/**
 * What a connection knows of its network: the latest state [monitor] reported and when, so a close
 * can say where the network stood ([NetworkAtClose]). [Unobserved] follows no monitor.
 */
internal class ConnectionNetworkObservation private constructor(
    private val monitor: NetworkMonitor?,
    private val clock: DriverClock,
) {
    /**
     * Written by the collecting coroutine and read by whoever closes the connection; the state and
     * its time are published together as one pair.
     */
    @Volatile
    private var latest: Pair<NetworkState, Duration>? = null

    /** Follows the monitor's observations for as long as [connection] lives. */
    fun collectInto(connection: QuicConnection) {
        // Unobserved has no monitor, so nothing is launched and atClose stays null.
        val source = monitor ?: return
        connection.launch(CoroutineName("quic-client/network-observation")) {
            // The age at close is the closing clock's now() minus this stamp, so both clocks must
            // share one origin.
            source.observations.collect { latest = it.state to clock.now() }
        }
    }

    /** The network last observed and how long before [now] it was; null when nothing was observed. */
    fun atClose(now: DriverClock): NetworkAtClose? =
        latest?.let { (state, at) -> NetworkAtClose(state, now.now() - at) }

    companion object {
        val Unobserved = ConnectionNetworkObservation(null, RealDriverClock)

        fun of(monitor: NetworkMonitor, clock: DriverClock) = ConnectionNetworkObservation(monitor, clock)
    }
}
