package com.elbevel.socket.quic

/**
 * Normalized identity for a QUIC path address. IPv4 uses [hi] = 0 and stores the address in [lo].
 */
data class PathKey(
    val family: Int,
    val port: Int,
    val hi: Long,
    val lo: Long,
)
