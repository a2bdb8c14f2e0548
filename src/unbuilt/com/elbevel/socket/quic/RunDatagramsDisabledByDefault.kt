package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.deterministic
import com.elbevel.buffer.flow.ConnectedDatagramSink
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Without datagram options the channel reports no writable space and rejects sends. */
suspend fun QuicDatagramTestSuite.runDatagramsDisabledByDefault(scope: CoroutineScope) {
    val config = testTlsConfig()

    // Both server and client use noDgramOptions, so neither side offers datagrams; the client
    // dials the server's reported port rather than the 0 passed here.
    withQuicServer(0, tlsConfig = config, options = noDgramOptions) {
        val ready = CompletableDeferred<Unit>()
        // The accept loop runs in the outer scope so it proceeds concurrently with the client
        // block below instead of blocking it.
        val serverJob =
            scope.launch {
                // Accept connections and signal that one arrived.
                connections { ready.complete(Unit) }
            }
        try {
            withQuicConnection("localhost", port, noDgramOptions, timeout = 10.seconds) {
                // Datagrams were not negotiated, so there is no writable datagram space.
                assertEquals(
                    0,
                    datagramChannel().maxWritableSize,
                    "datagrams are not enabled on this connection",
                )

                // A 4-byte buffer holding one Int gives send a non-empty payload, so the rejection
                // comes from datagrams being disabled, not from an empty buffer.
                val buf = BufferFactory.deterministic().allocate(4).also { it.writeInt(1) }
                buf.resetForRead()
                // Only an IllegalStateException passes; any other exception type fails the test.
                assertFailsWith<IllegalStateException> {
                    (datagramChannel() as ConnectedDatagramSink).send(buf)
                }
                buf.freeNativeMemory()
            }
        } finally {
            // Cancelling in finally stops the accept loop even when an assertion in the client
            // block throws.
            serverJob.cancel()
        }
    }
}
