/*
 * Starts a QUIC server with the suite's test TLS config and QUIC options, then runs the half-close
 * read check inside it.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope

suspend fun QuicServerTestSuite.halfCloseReadAfterSendFinBlock(scope: CoroutineScope) {
    val tlsConfig = testTlsConfig()
    val opts = testQuicOptions
    withQuicServer(0, tlsConfig = tlsConfig, quicOptions = opts) {
        halfCloseReadAfterSendFin(scope, this@halfCloseReadAfterSendFinBlock)
    }
}
