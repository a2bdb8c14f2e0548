package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope

// Runs the half-close reply test against a server whose options close
// connections without lingering.
internal class HalfCloseReplyAfterPeerCloseBlock(
    private val scope: CoroutineScope,
    private val testSuite: QuicServerTestSuite,
) {
    suspend operator fun invoke() {
        // The inner block receives the same options, so the client side sees the same immediate
        // close linger as the server.
        val serverOpts =
            testSuite.testQuicOptions.copy(
                closeLinger = QuicCloseLinger.Immediate,
            )
        // Port 0 lets the system choose a free port, so parallel tests do not collide.
        withQuicServer(
            port = 0,
            tlsConfig = testSuite.testTlsConfig(),
            quicOptions = serverOpts,
            body = halfCloseReplyInnerBlock(scope, serverOpts),
        )
    }
}
