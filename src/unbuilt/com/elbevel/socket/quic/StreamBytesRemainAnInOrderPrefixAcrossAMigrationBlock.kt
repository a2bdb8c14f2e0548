package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.test.assertTrue

/**
 * Bytes on a stream must remain an in-order prefix of what was written even
 * when a migration lands mid-transfer.
 *
 * A reader drains the echoed bytes into the ledger while a writer sends chunks,
 * pausing at a barrier so the migration happens while the transfer is running.
 */
internal suspend fun QuicActiveMigrationTestSuite.streamBytesRemainAnInOrderPrefixAcrossAMigrationBlock(
    writerAtBarrier: CompletableDeferred<Unit>,
    migrationCommitted: CompletableDeferred<Unit>,
    quicScope: QuicScope,
    ledger: StreamContinuityLedger,
    stream: QuicByteStream,
) {
    coroutineScope {
        launch {
            // The reader keeps draining until the ledger holds 3072 bytes, independent of the
            // writer's pace.
            while (ledger.receivedCount < 3072) {
                receiveInto(stream, ledger, QuicActiveMigrationTestSuite.STREAM_READ_DEADLINE, "migration echo reader")
            }
        }
        launch {
            // Each chunk waits for the echo to have caught up to within four
            // chunks of it, so the writer never runs far ahead of the reader.
            for (chunk in 0..<48) {
                awaitUntil(
                    QuicActiveMigrationTestSuite.PIPELINE_STALL_BUDGET,
                    "the echo stalled: chunk $chunk could not be sent because only ${ledger.progress()} " +
                        "— the stream stopped carrying bytes",
                ) { ledger.receivedCount >= (chunk - 4) * 64 }
                if (chunk == 8) {
                    // Rendezvous with the migrator: the writer pauses here so the
                    // migration lands mid-transfer, then resumes once it is committed.
                    writerAtBarrier.complete(Unit)
                    // The writer is parked after chunk 7 and before chunk 8, so some bytes are
                    // already in flight when the path changes.
                    migrationCommitted.await()
                }
                sendChunk(stream, chunk, ledger)
            }
        }

        writerAtBarrier.await()
        // The writer is released before migrate() is called, so chunks keep flowing while the
        // migration runs.
        migrationCommitted.complete(Unit)
        val result = quicScope.migrate()
        assertTrue(
            result is MigrationResult.Succeeded,
            "expected the mid-transfer migration to succeed (${ledger.progress()}), got $result",
        )
        // Succeeded alone is not enough; pathState must also show the move, because it is a
        // separate observable that callers read.
        assertTrue(
            quicScope.pathState.value is QuicPathState.Migrated,
            "pathState must report the connection moved, got ${quicScope.pathState.value}",
        )
    }
}
