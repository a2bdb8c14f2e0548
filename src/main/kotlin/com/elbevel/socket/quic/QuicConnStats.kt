package com.elbevel.socket.quic

/** Connection-wide packet and byte counters (`quiche_stats`). */
data class QuicConnStats(
    val recv: Long,
    val sent: Long,
    val lost: Long,
    val retrans: Long,
    val sentBytes: Long,
    val recvBytes: Long,
    val lostBytes: Long,
    val pathsCount: Long,
)

/** One path's state and counters (`quiche_path_stats`). */
data class QuicPathStats(
    val validation: PathValidation,
    val active: Boolean,
    val recv: Long,
    val sent: Long,
    val lost: Long,
    val rttNanos: Long,
    val cwnd: Long,
)
