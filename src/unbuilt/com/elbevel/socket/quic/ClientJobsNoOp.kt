package com.elbevel.socket.quic

// The client only needs to establish the connection; nothing is exchanged.
internal suspend fun QuicScope.clientJobsNoOp() {
}
