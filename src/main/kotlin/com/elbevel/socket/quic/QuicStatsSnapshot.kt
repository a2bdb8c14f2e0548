/*
 * Pairs connection-level and path-level QUIC statistics, either of which may be null.
 */
package com.elbevel.socket.quic

data class QuicStatsSnapshot(
    val connStats: QuicConnStats?,
    val pathStats: QuicPathStats?,
)
