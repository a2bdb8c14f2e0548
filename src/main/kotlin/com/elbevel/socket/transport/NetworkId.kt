package com.elbevel.socket.transport

/**
 * Identifier for the active network: a [Link] when a per-network handle is known, a [KindOnly]
 * when only the medium is known, or [Unidentified].
 */
sealed interface NetworkId {
    /**
     * Carries the per-network handle, so two networks of the same kind compare unequal.
     */
    data class Link(
        val kind: NetworkKind,
        val handle: Long,
    ) : NetworkId

    /**
     * Only the medium is known; no per-network handle is available.
     */
    data class KindOnly(
        val kind: NetworkKind,
    ) : NetworkId

    /**
     * Used when neither medium nor handle is known.
     */
    data object Unidentified : NetworkId
}
