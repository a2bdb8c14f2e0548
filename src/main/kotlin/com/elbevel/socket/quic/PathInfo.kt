package com.elbevel.socket.quic

/**
 * Snapshot of the connection's current path: the migration [phase] and the
 * local address the path is bound to.
 */
public data class PathInfo(
    val phase: MigrationPhase = MigrationPhase.None,
    val localHost: String? = null,
    val localPort: Int = 0,
)
