// Stand-in for the maker's buffer library, which cannot be had: only the members this project calls.
package com.elbevel.buffer.flow

import com.elbevel.buffer.ReadBuffer

/** A peer's address: a literal IP [host] and a [port]. */
data class SocketAddress(val host: String, val port: Int)

/** One datagram and the peer it came from (or goes to). */
class Datagram(val payload: ReadBuffer, val peer: SocketAddress)

/** What one datagram receive gave. */
sealed interface DatagramReadResult {
    /** A datagram; the receiver owns its payload. */
    data class Received(val datagram: Datagram) : DatagramReadResult

    /** The channel is closed; nothing more arrives. */
    data object Closed : DatagramReadResult
}

/** A datagram socket that talks to any peer, naming it on each send. */
interface AddressedDatagramChannel {
    /** Sends [buffer]'s remaining bytes to [peer], leaving its position unchanged. */
    suspend fun send(buffer: ReadBuffer, peer: SocketAddress)

    suspend fun receive(): DatagramReadResult

    fun close()
}
