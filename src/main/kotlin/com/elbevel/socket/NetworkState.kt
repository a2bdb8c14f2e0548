package com.elbevel.socket

import com.elbevel.socket.transport.NetworkId

/**
 * What the platform layer believes about the network right now — as far as it can see.
 *
 * This is deliberately a *belief*, and [Unknown] is a first-class member rather than a null,
 * so "no status yet" stays distinct from "no network".
 */
public sealed interface NetworkState {
    /** No status read yet, or the monitor is still settling. */
    public data object Unknown : NetworkState

    /** The platform reports no usable network. */
    public data object Offline : NetworkState

    /**
     * Only a link-local route exists: an interface is up, but there is no route off the segment.
     */
    public data class LinkLocal(
        override val id: NetworkId,
    ) : Up

    /** A routable network. [internet] says what is known about reaching the internet from it. */
    public data class Routable(
        override val id: NetworkId,
        val internet: InternetAccess,
    ) : Up

    /** Some interface is up. [id] is what identifies *this* network against the next one. */
    public sealed interface Up : NetworkState {
        /**
         * Carried by LinkLocal and Routable alike, so a change of network shows up as a different
         * id even when the kind of state stays the same.
         */
        public val id: NetworkId
    }
}

/**
 * Whether [this] reach resolution permits an attempt in [state]. The single rule every gate consults,
 * so that no two gates disagree about what a posture means:
 *
 * - [ReachResolution.Asserted] permits every state: the explicit "I know, just try".
 * - [ReachResolution.RouteAndInternet] permits [NetworkState.Unknown], [NetworkState.Offline] and
 *   [NetworkState.LinkLocal]; a [NetworkState.Routable] network is permitted only once its internet
 *   access has been observed.
 * - [ReachResolution.RouteOnly] permits the same non-routable states; a [NetworkState.Routable]
 *   network is permitted only while its internet access is still unobserved.
 * - [ReachResolution.LinkOnly] permits [NetworkState.Unknown] and [NetworkState.Offline], declines
 *   [NetworkState.LinkLocal], and permits a [NetworkState.Routable] network only while its internet
 *   access is still unobserved.
 */
public fun ReachResolution.permits(state: NetworkState): Boolean = when (this) {
    // Asserted ignores the state entirely, so it is the only posture that permits a Routable
    // network whose internet access is observed blocked.
    ReachResolution.Asserted -> true
    // Observed here covers every observed outcome, Pending and Blocked included; only Unobserved
    // declines a Routable network.
    ReachResolution.RouteAndInternet -> when (state) {
        NetworkState.Unknown, NetworkState.Offline, is NetworkState.LinkLocal -> true
        is NetworkState.Routable -> state.internet is InternetAccess.Observed
    }
    // The inverse of RouteAndInternet on Routable: once any internet observation exists, a
    // route-only attempt is declined.
    ReachResolution.RouteOnly -> when (state) {
        NetworkState.Unknown, NetworkState.Offline, is NetworkState.LinkLocal -> true
        is NetworkState.Routable -> state.internet == InternetAccess.Unobserved
    }
    // LinkOnly differs from RouteOnly only in declining LinkLocal; Unknown and Offline still pass
    // so that an attempt can proceed before the state is known.
    ReachResolution.LinkOnly -> when (state) {
        NetworkState.Unknown, NetworkState.Offline -> true
        is NetworkState.LinkLocal -> false
        is NetworkState.Routable -> state.internet == InternetAccess.Unobserved
    }
}

/** Which network [this] state describes; [NetworkId.Unidentified] when no network is up. */
public val NetworkState.networkId: NetworkId
    get() = when (this) {
        is NetworkState.Up -> id
        // Both states carry no network, so no id can be taken from them; only Up states supply
        // one.
        NetworkState.Unknown, NetworkState.Offline -> NetworkId.Unidentified
    }

/**
 * Whether off-link targets should even be candidates: only on a [NetworkState.Routable] network, and
 * not when internet access is *observed* blocked (no point dialing through it).
 */
public val NetworkState.canRouteOffLink: Boolean
    get() = this is NetworkState.Routable && internet !is InternetAccess.Observed.Blocked

/** Whether link-local devices are deliverable at all: true for any network that is up. */
public val NetworkState.supportsLinkLocal: Boolean get() = this is NetworkState.Up

/** Whether a person has to go act on something (a captive portal) before automation can succeed. */
public val NetworkState.needsUserAction: Boolean
    get() = this is NetworkState.Routable &&
        internet == InternetAccess.Observed.Blocked(BlockReason.CaptivePortal)

/**
 * Whether the state will change without anyone acting. A reading that never concludes is itself
 * transient: waiting out an Unknown window is exactly what Unknown means.
 */
public val NetworkState.isTransient: Boolean
    get() = when (this) {
        // Unknown counts as transient even though no reading has concluded, so callers wait rather
        // than give up.
        NetworkState.Unknown -> true
        // Neither state changes by waiting: Offline needs a network to appear, and LinkLocal has
        // no route to gain on its own.
        NetworkState.Offline, is NetworkState.LinkLocal -> false
        // Transient readings: a probe that has not concluded, and the network being merely suspended.
        // `Blocked(CaptivePortal)` is deliberately not here: it needs a person to act.
        is NetworkState.Routable -> internet == InternetAccess.Observed.Pending ||
            internet == InternetAccess.Observed.Blocked(BlockReason.Suspended)
    }
