package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred

/**
 * The parked read body: signal the migrator, then park in a long
 * [QuicActiveMigrationTestSuite.receiveIntoToleratingTimeout]; a timeout
 * there is tolerated.
 */
internal class ParkedReadBody(
    private val readStarted: CompletableDeferred<Unit>,
    private val suite: QuicActiveMigrationTestSuite,
    private val stream: QuicByteStream,
    private val ledger: StreamContinuityLedger,
) {
    suspend operator fun invoke() {
        // Signal before parking so the migrator cannot start until this read is about to begin;
        // the long deadline keeps the read pending across the migration.
        readStarted.complete(Unit)
        suite.receiveIntoToleratingTimeout(stream, ledger, QuicActiveMigrationTestSuite.PARKED_READ_DEADLINE)
    }
}
