package com.elbevel.socket.quic

/**
 * An empty body makes withQuicServer bind then close immediately.
 */
private suspend fun QuicServer.bindCloseServerBlock() = Unit
