package com.elbevel.socket.quic

import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Migration while a read is parked: once the read has started, the
 * connection migrates, one more chunk is sent and the parked read is joined.
 */
internal class MigrationWithParkedRead(
    private val suite: QuicActiveMigrationTestSuite,
    private val scope: QuicScope,
    private val stream: QuicByteStream,
    private val ledger: StreamContinuityLedger,
) {
    suspend operator fun CoroutineScope.invoke() {
        val readStarted = CompletableDeferred<Unit>()
        val parkedRead =
            launch {
                ParkedReadBody(
                    readStarted,
                    suite,
                    stream,
                    ledger,
                ).invoke()
            }

        // Wait for the read to start so the migration lands while a receive is parked rather than
        // before one exists.
        readStarted.await()
        val result = suite.migrateReplenishingConnectionIds(scope)
        assertTrue(result is MigrationResult.Succeeded, "the migration under a parked read failed with $result")

        // Chunk 1 is sent only after the migration succeeds, so the parked read receives data
        // after the path change.
        suite.sendChunk(stream, 1, ledger)
        // Join so the test does not finish while the read is still pending; a read timeout is
        // tolerated, so this returns even if nothing arrives.
        parkedRead.join()
    }
}
