package com.elbevel.socket

/**
 * Why an observed network is not carrying traffic.
 */
sealed interface BlockReason {
    /** A captive portal intercepts traffic until the user signs in. */
    data object CaptivePortal : BlockReason

    /**
     * The network is present and routable but suspended (or blocked for this app).
     */
    data object Suspended : BlockReason
}
