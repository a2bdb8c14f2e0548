package com.elbevel.socket

/** What a [NetworkMonitor] observes ([mechanism]) and how strong its claim is ([resolution]). */
public data class MonitorCapability(
    val mechanism: MonitorMechanism,
    val resolution: ReachResolution,
)

/** Where a monitor's observations come from. */
public enum class MonitorMechanism {
    /** Not declared by the monitor. */
    Unknown,

    /** A fixed value that never changes. */
    Static,

    /** Pushed by the platform's own network callbacks. */
    PlatformSignalled,
}
