package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * Boots a QUIC server bound to port `0` on `127.0.0.1` so the OS assigns a real port.
 * Completes [listening] with that port before entering the connection-accept loop.
 */
internal class SharedPortServerBlock(
    private val testSuite: QuicServerTestSuite,
    private val serverOptions: QuicOptions,
    private val listening: CompletableDeferred<Int>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Port 0 makes the OS pick a free port, so the real port is only known once the server is
        // bound.
        val binding = QuicPortBinding.Own(0, "127.0.0.1")
        val config = testSuite.testTlsConfig()
        withQuicServer(binding, config, serverOptions) {
            SharedPortListeningBlock(listening, testSuite).invoke(this)
        }
    }
}
