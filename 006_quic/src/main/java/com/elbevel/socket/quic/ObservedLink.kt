package com.elbevel.socket.quic

import com.elbevel.socket.transport.NetworkId

/**
 * Observed on-link L2 attachment of a locally bound direct-L2 source IP.
 *
 * [None] is actively observed to have no L2 attachment.
 */
sealed interface ObservedLink {
    data object None : ObservedLink

    /**
     * Carries the network the address is attached to, as opposed to None, which means no
     * attachment was seen.
     */
    data class Link(
        val id: NetworkId,
    ) : ObservedLink
}
