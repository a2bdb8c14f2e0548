/*
 * Starts one QUIC server that advertises two ALPN protocols, with a ten-second idle timeout and
 * peer verification off, then runs alpnDemuxServerBlock inside it.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.seconds

suspend fun QuicServerTestSuite.alpnDemuxTwoProtocolsShareOneListener(scope: CoroutineScope) {
    val protocolA = "proto-a"
    val protocolB = "proto-b"

    withQuicServer(
        0,
        tlsConfig = testTlsConfig(),
        options = QuicOptions(alpnList = listOf(protocolA, protocolB), idleTimeout = 10.seconds, verifyPeer = false),
    ) {
        alpnDemuxServerBlock(scope)
    }
}
