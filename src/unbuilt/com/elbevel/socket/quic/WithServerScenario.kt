/*
 * Starts a test QUIC server with the suite's TLS config and QUIC options, then runs the
 * client-reset scenario against that server.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope

internal suspend fun QuicServerTestSuite.withServerScenario(runScope: CoroutineScope) {
    val config = testTlsConfig()
    withQuicServer(port = 0, tlsConfig = config, quicOptions = testQuicOptions) {
        clientResetScenario(runScope, this)
    }
}
