/*
 * Starts a server on port 0 with the test TLS config, then checks that a client connection reaches
 * its handler.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope

suspend fun QuicServerTestSuite.serverAcceptsConnectionTest(scope: CoroutineScope) {
    val config = testTlsConfig()
    withQuicServer(0, config = config, options = testQuicOptions) {
        serverAcceptsConnectionBody(scope, this@serverAcceptsConnectionTest)
    }
}
