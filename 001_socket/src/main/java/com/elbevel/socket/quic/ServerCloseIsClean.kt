package com.elbevel.socket.quic

/**
 * Serving must end **cleanly**: the server returns (no throw) once its block
 * returns.
 */
suspend fun QuicServerTestSuite.serverCloseIsClean() {
    // Port 0 lets the system pick a free port, so parallel runs cannot collide.
    withQuicServer(0, tlsConfig = testTlsConfig(), quicOptions = testQuicOptions) {
        // Block closes the stream and returns → `connections{}` completes.
        connections { acceptStream().close() }
    }
}
