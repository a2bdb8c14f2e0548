package com.elbevel.socket.webtransport

import com.elbevel.socket.http3.Http3Server

/**
 * Run [peerResetsStreamCheck] under [diagnosed] for the server's port.
 */
internal suspend fun WebTransportTestSuite.peerResetsStreamBlock(
    http3Server: Http3Server,
    wtCode: Int,
) {
    // Diagnostics are scoped to this server's port.
    diagnosed(port = http3Server.port) {
        peerResetsStreamCheck(http3Server, wtCode)
    }
}
