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
