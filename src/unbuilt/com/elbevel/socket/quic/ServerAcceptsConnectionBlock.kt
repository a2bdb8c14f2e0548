package com.elbevel.socket.quic

// Connecting is all that is needed; the connection block itself does nothing.
internal suspend fun QuicScope.serverAcceptsConnectionBlock() {
}
