/*
 * Runs a caller-supplied handler for one accepted QUIC connection inside its own supervisor job,
 * which is a child of the launching scope's job. It waits for the handshake to finish and calls
 * the handler only if the connection is established. It then lingers if the connection is still
 * established, and finally closes it, queues the driver for cleanup and wakes the server loop.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

internal class ConnectionHandler(
    private val driver: QuicheDriver,
    private val server: SharedQuicheServer,
    private val accepted: AcceptedConnection,
    private val handler: suspend (QuicScope) -> Unit,
) {
    suspend operator fun invoke(launchScope: CoroutineScope) {
        // A supervisor job keeps a failing coroutine in the connection scope from cancelling its
        // siblings.
        val connJob = SupervisorJob(launchScope.coroutineContext[Job])
        val connScope = CoroutineScope(launchScope.coroutineContext + connJob)

        val conn = DriverQuicConnection(driver, server.bufferFactory, accepted.remoteAddress, connScope)

        // Closes the connection, hands the driver back for cleanup and wakes the server loop
        suspend fun cleanup() =
            withContext(NonCancellable) {
                conn.close()
                server.registry.enqueueCleanup(driver)
                server.wakeups.trySend(Unit)
                connJob.cancel()
            }

        try {
            try {
                // Suspends until the handshake ends; any non-established outcome skips the
                // handler.
                conn.state.first { it !is QuicConnectionState.Handshaking }
                if (conn.state.value is QuicConnectionState.Established) {
                    handler(conn)
                }
            } catch (e: QuicCloseException) {
                // A close ends the handler normally; linger and cleanup still follow
            } finally {
                if (conn.state.value is QuicConnectionState.Established) server.lingerBeforeClose(driver)
            }
        } finally {
            // The outer finally runs cleanup even if lingering throws.
            cleanup()
        }
    }
}
