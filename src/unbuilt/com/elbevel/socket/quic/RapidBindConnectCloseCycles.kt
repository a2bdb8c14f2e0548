package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope

/**
 * Runs ten cycles; each one binds a fresh server, connects to it, waits for the
 * server handler to run and then tears everything down.
 */
suspend fun rapidBindConnectCloseCycles(
    suite: QuicServerTestSuite,
    scope: CoroutineScope,
) {
    // Each cycle binds port zero, so every server gets a fresh ephemeral port instead of waiting
    // for the previous one's release.
    repeat(10) {
        withQuicServer(
            port = 0,
            tls = suite.testTlsConfig(),
            options = suite.testQuicOptions,
        ) {
            rapidBindConnectCloseServerBlock(scope, suite)
        }
    }
}
