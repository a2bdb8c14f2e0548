package com.elbevel.socket.testkit.walk

/**
 * One broker endpoint under test: a [host] as configured, dialled on a specific [port].
 */
public data class WalkTarget(
    /** Hostname or literal address as dialled, e.g. `localhost` or a compose DNS name. */
    public val host: String,
    /** Port to dial. */
    public val port: Int,
) {
    /** Which family [host] belongs to, detected from its literal form. */
    public val family: AddressFamily = AddressFamily.of(host)

    /**
     * A per-connection tag for a named capture: `connection=N family=v6`.
     */
    public fun connectionTag(connection: Int): String = "connection=$connection family=${family.label}"

    /**
     * The `host:port` join of this target. A literal IPv6 host is bracketed (`[::1]:8284`) so the join
     * is unambiguous; a hostname renders as `name:port`.
     */
    public val authority: String
        get() = when (family) {
            // Brackets keep the port separable from the host's own colons: `::1` on 8284 becomes
            // `[::1]:8284`, not `::1:8284`.
            AddressFamily.V6 -> "[$host]:$port"
            // A hostname carries no colon, so the plain join is unambiguous even though the
            // resolver may later pick IPv6.
            AddressFamily.V4, AddressFamily.ResolverChoice -> "$host:$port"
        }

    /**
     * The human-readable rendering of this target used in the run preamble and summary.
     */
    public val line: String
        get() = "target=$authority family=${family.label}"
}
