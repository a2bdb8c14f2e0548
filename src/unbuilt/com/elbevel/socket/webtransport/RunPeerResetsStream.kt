package com.elbevel.socket.webtransport

import com.elbevel.socket.http3.WebTransportOptions
import com.elbevel.socket.http3.withHttp3Server

/**
 * Server resets the stream with WebTransport application error 0x01E7.
 * The client dials a session, opens a bidi stream, and checks that the
 * observed reset carries that code.
 */
public suspend fun WebTransportTestSuite.runPeerResetsStream() {
    // The same value configures the server handler and the client's expected code, so the two
    // cannot drift apart.
    val wtCode = 0x01E7
    // Port 0 lets the server bind any free port; the check reads the bound port back from the
    // server.
    withHttp3Server(
        port = 0,
        tlsConfig = testTlsConfig(),
        quicOptions = serverQuicOptions,
        connectionOptions = connectionOptions,
        wtParams = WebTransportOptions(4L),
        handler = peerResetsStreamHandler(wtCode),
        fallback = peerResetsStreamFallback(),
    ) {
        peerResetsStreamBlock(this, wtCode)
    }
}
