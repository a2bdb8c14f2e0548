package com.elbevel.socket.testkit.osnet

/**
 * One adapter, reduced to an interface-wide address scope per family.
 */
data class OsLink(
    val name: String,
    val addresses: List<String>,
) {
    /** Widest v6 scope present on this interface. */
    val v6: AddressScope
        get() =
            addresses
                .filter { ':' in it }
                .map { ipv6Scope(it) }
                .maxOrNull()
                ?: AddressScope.Absent

    /**
     * Widest v4 scope present on this interface.
     */
    val v4: AddressScope
        get() =
            addresses
                .filter { ':' !in it }
                .map { ipv4Scope(it) }
                .maxOrNull()
                ?: AddressScope.Absent
}
