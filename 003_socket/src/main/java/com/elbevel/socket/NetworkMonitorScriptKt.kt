@file:JvmName("NetworkMonitorScriptKt")

package com.elbevel.socket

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
