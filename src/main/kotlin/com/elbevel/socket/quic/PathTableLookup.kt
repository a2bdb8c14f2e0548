package com.elbevel.socket.quic

import com.elbevel.buffer.flow.SocketAddress

// Resolves a path key to its socket address through the shared path table.
internal class PathTableLookup(
    private val table: PathAddressTable,
) : (PathKey) -> SocketAddress {
    /**
     * A key with no registered peer is an error: a reply only goes to a peer a datagram came from.
     */
    override fun invoke(key: PathKey): SocketAddress = table.get(key) ?: error("no peer address registered for $key")
}
