/*
 * Checks that a QUIC server handles several concurrent clients. A server job counts connections
 * whose handshake completes and completes a deferred at the client total, while the test waits on
 * that deferred under a timeout. A finally block cancels all jobs whether or not the wait
 * succeeds.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Launches several clients against one server and waits until the server
 * has handled each of them, cancelling all jobs afterwards.
 */
internal class MultipleConnectionsTestBody(
    private val suite: QuicServerTestSuite,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke() {
        val tlsConfig = suite.testTlsConfig()

        withQuicServer(0, tlsConfig = tlsConfig, opts = suite.testQuicOptions) {
            val totalClients = 3
            val handlersRan = CompletableDeferred<Unit>()
            var connectionsAccepted = 0
            val mutex = Mutex()
            val serverJob = scope.launch {
                this@withQuicServer.incomingConnections().collect { connection ->
                    launch {
                        connection.awaitHandshakeComplete()
                        // The mutex serialises increments from concurrent handler coroutines, so
                        // only the handler reaching three completes the deferred.
                        mutex.withLock {
                            connectionsAccepted++
                            if (connectionsAccepted == totalClients) {
                                handlersRan.complete(Unit)
                            }
                        }
                        delay(50.milliseconds)
                        // Errors from close are swallowed so a failed close cannot fail the
                        // handler.
                        runCatching { connection.close() }
                    }
                }
            }
            val clients = (1..totalClients).map {
                // Each client connects with an empty body.
                scope.launch { suite.connectClient(this@withQuicServer) { } }
            }
            try {
                // If three handshakes do not finish within 10 seconds, withTimeout throws and the
                // finally block still cancels the jobs.
                withTimeout(10.seconds) { handlersRan.await() }
            } finally {
                clients.forEach { it.cancel() }
                serverJob.cancel()
            }
        }
    }
}
