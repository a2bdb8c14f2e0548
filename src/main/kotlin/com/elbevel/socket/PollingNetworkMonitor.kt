/*
 * Polls a network check on a background IO coroutine and publishes each result twice: as raw
 * availability and, mapped through toNetworkState, as state. Polling begins at construction and
 * stops when close cancels the scope; both flows then keep their last values.
 */
package com.elbevel.socket

import java.net.NetworkInterface
import java.util.Collections
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PollingNetworkMonitor(
    private val interval: Duration = 5.seconds,
    private val checkNetwork: () -> NetworkAvailability = ::defaultCheck,
) : NetworkMonitor {
    /**
     * Starts as UNKNOWN, so readers see that value until the first check completes.
     */
    private val _availability = MutableStateFlow(NetworkAvailability.UNKNOWN)
    val availability: StateFlow<NetworkAvailability> = _availability.asStateFlow()
    private val _state = MutableStateFlow<NetworkState>(NetworkState.Unknown)
    override val state: StateFlow<NetworkState> = _state.asStateFlow()

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        scope.launch {
            while (isActive) {
                _availability.value = checkNetwork()
                // Derived from the value just written, so both flows reflect the same check.
                _state.value = _availability.value.toNetworkState()
                // The delay starts after each check finishes, so the real period is the check time
                // plus the interval.
                delay(interval)
            }
        }
    }

    override fun close() {
        scope.cancel()
    }

    companion object {
        // Available when any non-loopback interface is up; UNKNOWN if the interfaces can't be listed.
        internal fun defaultCheck(): NetworkAvailability =
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                // A null enumeration counts as no interface up, which gives UNAVAILABLE rather
                // than UNKNOWN.
                val hasUp = interfaces != null &&
                    Collections.list(interfaces).any { !it.isLoopback && it.isUp }
                if (hasUp) NetworkAvailability.AVAILABLE else NetworkAvailability.UNAVAILABLE
            } catch (_: Exception) {
                NetworkAvailability.UNKNOWN
            }
    }
}
