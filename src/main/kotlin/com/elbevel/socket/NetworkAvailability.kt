package com.elbevel.socket

import com.elbevel.socket.transport.NetworkId

/** Whether any non-loopback interface is up, as [PollingNetworkMonitor] checks it. */
enum class NetworkAvailability {
    /**
     * Maps to Unknown, not Offline, so having no reading yet stays distinct from having no
     * network.
     */
    UNKNOWN,
    AVAILABLE,
    UNAVAILABLE,
}

/**
 * The [NetworkState] a bare availability reading supports: an interface being up says nothing
 * about which network it is or about internet access.
 */
internal fun NetworkAvailability.toNetworkState(): NetworkState = when (this) {
    NetworkAvailability.UNKNOWN -> NetworkState.Unknown
    NetworkAvailability.UNAVAILABLE -> NetworkState.Offline
    // RouteAndInternet declines this state because its internet access is Unobserved. RouteOnly
    // and LinkOnly permit it.
    NetworkAvailability.AVAILABLE -> NetworkState.Routable(NetworkId.Unidentified, InternetAccess.Unobserved)
}
