package com.elbevel.socket.testkit.trace

import com.elbevel.socket.MonitorMechanism
import com.elbevel.socket.ReachResolution

/**
 * The trace token of this mechanism. Tokens are plain string literals rather than constant names,
 * so they stay fixed if a constant is renamed and traces stay comparable.
 */
public fun MonitorMechanism.encodeMechanism(): String =
    when (this) {
        // Exhaustive with no else branch, so a new mechanism fails to compile until it is given a
        // token.
        MonitorMechanism.Unknown -> "Unknown"
        MonitorMechanism.Static -> "Static"
        MonitorMechanism.PlatformSignalled -> "PlatformSignalled"
    }

/** The trace token of this resolution; a literal per constant, like [encodeMechanism]. */
public fun ReachResolution.encodeResolution(): String =
    when (this) {
        // Exhaustive with no else branch, so a new resolution fails to compile until it is given a
        // token.
        ReachResolution.Asserted -> "Asserted"
        ReachResolution.RouteAndInternet -> "RouteAndInternet"
        ReachResolution.RouteOnly -> "RouteOnly"
        ReachResolution.LinkOnly -> "LinkOnly"
    }
