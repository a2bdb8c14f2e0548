package com.elbevel.socket.quic

/** Drives the server side: echoes every stream of every incoming connection. */
internal suspend fun QuicConcurrencySoakTestSuite.manyConnectionsHighConcurrencyServerJob(
    server: QuicServer,
    serverLedger: EchoOwnershipLedger,
) {
    // Suspends for as long as the server accepts connections; callers stop it by cancellation.
    server.connections { echoEveryStream(this, ledger = serverLedger) }
}
