package com.elbevel.socket.transport

/**
 * Coarse classification of the underlying network medium.
 *
 * This is a kind-of-the-network, not a specific network identity — see [NetworkId] for that.
 */
sealed interface NetworkKind {
    /**
     * Singletons compare by identity, so kinds can be matched with `when` without field checks.
     */
    data object Wifi : NetworkKind

    data object Cellular : NetworkKind

    data object Ethernet : NetworkKind

    /**
     * A VPN. [transports] lists the underlying links; empty by default.
     */
    data class Vpn(
        val transports: Set<NetworkKind> = emptySet(),
    ) : NetworkKind

    /**
     * A medium not otherwise classified; [raw] describes it.
     */
    data class Other(
        val raw: String,
    ) : NetworkKind
}
