package com.elbevel.socket.quic

/**
 * A connection's driver together with the source connection ids it is indexed under.
 */
internal class RouteProjection(
    val driver: QuicheDriver,
    val sourceIds: Set<ConnectionIdKey>,
)
