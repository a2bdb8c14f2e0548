package com.elbevel.socket.testkit.walk

/**
 * The address family a [WalkTarget]'s host belongs to, detected from the host literal.
 */
public sealed interface AddressFamily {
    /**
     * Short, stable label for logs and CSV (`v4`/`v6`/`resolver`); written into the target line and
     * into each connection tag as family=<label>.
     */
    public val label: String

    /**
     * Labels are written into log lines and CSV, so changing one splits output from earlier runs.
     */
    public data object V4 : AddressFamily { override val label: String = "v4" }

    public data object V6 : AddressFamily { override val label: String = "v6" }

    /**
     * No literal (a hostname such as `localhost`), so the family is whatever the platform resolver
     * picks.
     */
    public data object ResolverChoice : AddressFamily { override val label: String = "resolver" }

    public companion object {
        /** Detects the family of [host] from its literal form; anything unliteral is [ResolverChoice]. */
        public fun of(host: String): AddressFamily = when {
            ':' in host -> V6
            // The colon test runs first, so an IPv6 literal that embeds a dotted quad is still
            // classed as V6 and never reaches the dotted-quad check.
            host.isDottedQuad() -> V4
            else -> ResolverChoice
        }
    }
}
