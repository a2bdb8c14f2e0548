package com.elbevel.socket.quic

import com.elbevel.buffer.flow.SocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * A shared `PathKey` → peer `SocketAddress` table.
 *
 * Backed by a [ConcurrentHashMap] so it can be written and read from different coroutines.
 */
internal class PathAddressTable {
    /**
     * A later put for the same key replaces the earlier peer.
     */
    private val map = ConcurrentHashMap<PathKey, SocketAddress>()

    /**
     * Overwrites any existing entry, so re-registering a path just updates its peer address.
     */
    fun put(key: PathKey, peer: SocketAddress) {
        map[key] = peer
    }

    /** Drops the mapping for [key], if any. */
    fun remove(key: PathKey) {
        map.remove(key)
    }

    /** `null` while no peer is registered for this [key]. */
    operator fun get(key: PathKey): SocketAddress? = map[key]
}
