package com.elbevel.socket

/**
 * Best available [NetworkMonitor] on this platform: the Android monitor when an
 * application context has been installed, otherwise a [PollingNetworkMonitor].
 */
fun NetworkMonitor.Companion.default(): NetworkMonitor =
    androidOrNull() ?: PollingNetworkMonitor()
