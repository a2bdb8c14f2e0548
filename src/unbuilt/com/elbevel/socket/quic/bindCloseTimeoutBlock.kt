/*
 * Starts one test server whose body returns at once, via bindCloseServerBlock.
 */
package com.elbevel.socket.quic

internal suspend fun QuicServerLifecycleTestSuite.bindCloseTimeoutBlock() {
    withQuicServer(0, config = testTlsConfig(), quicOptions = testQuicOptions) { bindCloseServerBlock() }
}
