package com.elbevel.socket

/**
 * How far a monitor's verdict reaches: see [permits] for which states each posture may produce.
 */
public enum class ReachResolution {
    /** The state is asserted, not observed. */
    Asserted,

    /** The monitor sees routes and the platform's internet check. */
    RouteAndInternet,

    /** The monitor sees routes but not internet reachability. */
    RouteOnly,

    /** The monitor sees only whether a link is up. */
    LinkOnly,
}
