package com.elbevel.socket.quic

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The receive-deadline sweep: 128 chunks, each followed by a receive at a
 * deadline cycled through the read-deadline ladder, while a migration is
 * launched alongside.
 */
internal class ReadDeadlineSweep(
    private val suite: QuicActiveMigrationTestSuite,
    private val stream: QuicByteStream,
    private val ledger: StreamContinuityLedger,
    private val scope: QuicScope,
) {
    suspend operator fun CoroutineScope.invoke() {
        // The migration runs alongside the loop below and waits on the sent count, so it fires
        // partway through the sweep.
        launch {
            StallWatchedMigration(
                suite,
                scope,
                ledger,
            ).invoke()
        }
        repeat(128) { index ->
            suite.sendChunk(stream, 2 + index, ledger)
            val ladder = QuicActiveMigrationTestSuite.READ_DEADLINE_LADDER
            // Deadlines cycle through the ladder, so with four entries index 5 uses entry 1.
            val deadline = ladder[index % ladder.size].scaled
            // Timeouts are tolerated, so a short deadline does not end the sweep.
            suite.receiveIntoToleratingTimeout(stream, ledger, deadline)
        }
    }
}
