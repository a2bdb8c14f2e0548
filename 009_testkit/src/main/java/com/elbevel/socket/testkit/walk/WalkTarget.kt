package com.elbevel.socket.testkit.walk

/** A walk target: [host] on [port]. */
public data class WalkTarget(
    val host: String,
    val port: Int,
) {
    /**
     * Derived once from host when the target is built. Since host is a val, this never drifts from
     * it. Authority bracketing and the family tags both read this value.
     */
    public val family: AddressFamily = AddressFamily.of(host)

    /** `host:port`, bracketed when the host is a bare IPv6 literal so the port parses off the end. */
    public val authority: String
        get() = if (family == AddressFamily.V6) "[$host]:$port" else "$host:$port"

    /** The target descriptor line: authority and family label. */
    public val line: String get() = "target=$authority family=${family.label}"

    /** The tags for a connection's log line: its number and the family label. */
    public fun connectionTag(connection: Int): String = "connection=$connection family=${family.label}"
}
