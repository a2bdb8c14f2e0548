package com.elbevel.socket.quic

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Serving must end **cleanly**: the server returns (no throw) once its block
 * returns.
 */
suspend fun QuicServerTestSuite.serverCloseIsClean() {
    coroutineScope {
        // Port 0 lets the system pick a free port, so parallel runs cannot collide.
        withQuicServer(0, tlsConfig = testTlsConfig(), quicOptions = testQuicOptions) {
            // `connections{}` serves until the server stops, so it runs in its own job and the
            // block returns at once; the server's close then completes `connections{}`.
            launch { connections { acceptStream().close() } }
        }
    }
}
