package com.elbevel.socket.quic

/** Serve the echo: echo every stream of this connection. */
suspend fun QuicScope.serveEchoes(
    suite: QuicConcurrencySoakTestSuite,
    serverLedger: EchoOwnershipLedger,
) {
    // The suite is the receiver here, giving access to its echoEveryStream member.
    with(suite) { echoEveryStream(serverLedger) }
}
