package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope

/**
 * The echo server's own connection-scope body — starts the server, then hands off to
 * [inFlightReadWithServer], which launches the accept loop.
 */
internal suspend fun QuicActiveMigrationTestSuite.inFlightReadServerScope(
    scope: CoroutineScope,
    trace: MigrationTrace,
    serverLedger: EchoOwnershipLedger,
    data: StreamContinuityLedger,
) = withQuicServer(
    0,
    config = testTlsConfig(),
    options = transferQuicOptions.copy(
        trace = trace.capture("server"),
    ),
) {
    // Passing this server lets the client read its bound port; port 0 above asks the OS for a free
    // one.
    inFlightReadWithServer(scope, trace, serverLedger, data, this)
}
