/*
 * Provides an empty server block that does nothing and returns Unit.
 */
package com.elbevel.socket.quic

internal suspend fun QuicServer.bindCloseServerBlock() = Unit
