/*
 * Closed set of four reply cases, so a when over them can be exhaustive.
 */
package com.elbevel.socket.testkit.echo

internal sealed interface StreamReply {
    /**
     * The only case that carries data.
     */
    data class Echoed(val text: String) : StreamReply

    data object PeerEnded : StreamReply

    data object PeerReset : StreamReply

    data object StillOwed : StreamReply
}
