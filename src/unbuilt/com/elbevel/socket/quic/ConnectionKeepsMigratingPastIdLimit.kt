/*
 * Checks that one QUIC connection can migrate five times in a row while a single stream keeps
 * echoing. It echoes a baseline message first, then for each migration retries until a spare
 * connection id is available, asserts that the migration succeeded and echoes a numbered message
 * over the same stream.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.delay
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class ConnectionKeepsMigratingPastIdLimit(
    private val suite: QuicActiveMigrationTestSuite,
) {
    suspend operator fun invoke(scope: QuicScope) {
        val stream = scope.openStream()
        // Confirms the stream works before any migration, so a later failure points at migration
        // rather than setup.
        assertEquals("m0", suite.echoOnce(stream, "m0", 5.seconds))
        repeat(5) { i ->
            val migration = i + 1
            // While the peer has no spare connection id yet, wait briefly and retry (at most 40 times).
            var result = scope.migrate()
            var retries = 0
            // Both conditions must hold: any other failure exits at once, and the cap bounds the
            // wait to about 40 × 50 ms = 2 s per migration.
            while (result is MigrationResult.Unmoved.Failed.NoSpareConnectionId && retries < 40) {
                delay(50.milliseconds)
                result = scope.migrate()
                retries++
            }
            // Only Succeeded passes, so a NoSpareConnectionId result that outlasts the retries
            // also fails here.
            assertTrue(
                result is MigrationResult.Succeeded,
                "migration $migration of 5 failed with $result — a migrated-from path is never released " +
                    "(its DCID is never retired, so quiche's path table fills at activeConnectionIdLimit " +
                    "and refuses the probe) and/or retired CID capacity is never re-issued by the peer; " +
                    "a long-lived connection on a flapping network loses the ability to migrate (#395)",
            )
            // Migration i echoes "m" followed by i, for example "m3" for the third, so a stale
            // reply from an earlier round does not match.
            assertEquals(
                "m$migration",
                suite.echoOnce(stream, "m$migration", 9.seconds),
                "stream did not round-trip after migration $migration",
            )
        }
        stream.close()
    }
}
