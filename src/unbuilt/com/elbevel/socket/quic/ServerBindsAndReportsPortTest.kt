/*
 * Starts a server on port 0 and asserts it reports a positive port.
 */
package com.elbevel.socket.quic

suspend fun QuicServerTestSuite.serverBindsAndReportsPortTest() {
    val config = testTlsConfig()
    withQuicServer(0, config = config, options = testQuicOptions) {
        assertBindsToPort()
    }
}
