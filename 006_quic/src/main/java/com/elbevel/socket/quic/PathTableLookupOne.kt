package com.elbevel.socket.quic

import com.elbevel.buffer.flow.SocketAddress

// Resolves a path key to its socket address through the shared path table.
internal class PathTableLookupOne(
    private val table: PathAddressTable,
) : (PathKey) -> SocketAddress {
    /**
     * Delegates straight to the table, so a missing key behaves exactly as the table's get does.
     */
    override fun invoke(key: PathKey): SocketAddress = table.get(key)
}
