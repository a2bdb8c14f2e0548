package com.elbevel.socket

/**
 * Process-wide default monitor: the one installed via
 * [NetworkMonitor.Companion.installProcessDefault] if any, otherwise the platform
 * default from [default].
 */
public fun NetworkMonitor.Companion.processDefault(): NetworkMonitor =
    installedProcessDefaultOrNull() ?: platformDefault

// Platform default monitor, resolved once on first use.
@OptIn(ExperimentalWebSocket::class)
private val platformDefault: NetworkMonitor by lazy { NetworkMonitor.default() }
