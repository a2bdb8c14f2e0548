package com.elbevel.socket.quic

import kotlin.time.Duration

/** The transport parameters the peer announced, as far as the driver reads them. */
data class PeerTransportParams(
    val maxIdleTimeout: Duration,
    val initialMaxStreamsBidi: Long,
    val maxDatagramFrameSize: Long,
    /** Whether the peer lets this end migrate ([PeerMigrationPermission.NotYetNegotiated] before the handshake). */
    val migration: PeerMigrationPermission,
)
