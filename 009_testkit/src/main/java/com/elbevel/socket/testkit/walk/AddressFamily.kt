package com.elbevel.socket.testkit.walk

/**
 * The IP address family of a walk target. [label] is its short `v4`/`v6`/`resolver` tag.
 */
public sealed interface AddressFamily {
    /**
     * This tag is written into the target line and into each connection tag as family=<label>.
     */
    public val label: String

    public data object V4 : AddressFamily {
        override val label: String = "v4"
    }

    public data object V6 : AddressFamily {
        override val label: String = "v6"
    }

    /** No family pinned by the host; the resolver decides. */
    public data object ResolverChoice : AddressFamily {
        override val label: String = "resolver"
    }

    public companion object {
        /**
         * The family an address literal pins: a colon marks IPv6, a dotted quad marks IPv4.
         * Anything else (a hostname) leaves the choice to the resolver.
         */
        public fun of(host: String): AddressFamily =
            when {
                host.contains(':') -> V6
                host.isDottedQuad() -> V4
                else -> ResolverChoice
            }
    }
}
