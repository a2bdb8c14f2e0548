package com.elbevel.socket

/**
 * What is known about reaching the internet from a routable network: nothing yet
 * ([Unobserved]), or an [Observed] outcome of the platform's own check.
 */
public sealed interface InternetAccess {
    /** No monitor has looked at internet reachability for this network. */
    public data object Unobserved : InternetAccess

    /** The platform has looked; the outcome is one of the cases below. */
    public sealed interface Observed : InternetAccess {
        /** Internet access was validated. */
        public data object Confirmed : Observed

        /** The check has not concluded yet. */
        public data object Pending : Observed

        /** The network carries no traffic for [reason]. */
        public data class Blocked(val reason: BlockReason) : Observed
    }
}
