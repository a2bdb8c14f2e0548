package com.elbevel.socket.quic

import com.elbevel.socket.transport.NetworkId

/**
 * Network attachment state tracked for a socket.
 *
 * - [AwaitingBaseline] — no network has been observed yet.
 * - [On] — attached to the network identified by [On.id].
 */
internal sealed interface Attachment {
    /**
     * No baseline [NetworkId] has been recorded yet.
     */
    data object AwaitingBaseline : Attachment

    /**
     * Attached to the network identified by [id].
     */
    data class On(val id: NetworkId) : Attachment
}
