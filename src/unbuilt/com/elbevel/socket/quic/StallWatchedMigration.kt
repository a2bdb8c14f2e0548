package com.elbevel.socket.quic

import kotlin.test.assertTrue

/**
 * The migration raced against the deadline sweep: synchronized on the
 * ledger's own sent count rather than wall clock, so it lands while reads
 * are in flight.
 */
internal class StallWatchedMigration(
    private val suite: QuicActiveMigrationTestSuite,
    private val scope: QuicScope,
    private val ledger: StreamContinuityLedger,
) {
    suspend operator fun invoke() {
        // Sync point on the ledger's own count, not a timer.
        val budget = QuicActiveMigrationTestSuite.PIPELINE_STALL_BUDGET
        // Waits up to the stall budget for the sent count to reach 4224, then fails with the
        // ledger's progress if it never gets there.
        awaitUntil(budget, "the sweep stalled before its migration: ${ledger.progress()}") {
            ledger.sentCount >= 4224
        }

        val result = suite.migrateReplenishingConnectionIds(scope)
        assertTrue(result is MigrationResult.Succeeded, "the migration under the deadline sweep failed with $result")
    }
}
