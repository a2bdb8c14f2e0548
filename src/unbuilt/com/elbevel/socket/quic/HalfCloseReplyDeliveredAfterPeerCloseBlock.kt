/*
 * Runs the half-close reply scenario inside a QUIC server whose close linger is Immediate.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalQuicApi::class)
private suspend fun QuicServerTestSuite.halfCloseReplyDeliveredAfterPeerCloseBlock(runScope: CoroutineScope) {
    val serverOpts = testQuicOptions.copy(closeLinger = QuicCloseLinger.Immediate)
    withQuicServer(0, tlsConfig = testTlsConfig(), quicOptions = serverOpts) {
        // The inner block gets the same options and the outer scope.
        halfCloseReplyInnerBlock(runScope, serverOpts)
    }
}
