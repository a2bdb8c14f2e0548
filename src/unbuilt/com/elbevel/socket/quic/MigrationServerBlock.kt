package com.elbevel.socket.quic

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The server block of [aMigrationAcrossAnInFlightReadLosesNoBytes]. The server echoes one stream
 * per connection in a background job, while the client side, whose qlog is captured by the shared
 * [MigrationTrace], drives the migration and checks that every sent byte comes back.
 * The server job is cancelled once the client block finishes, whether it succeeded or failed.
 */
private class MigrationServerBlock(
  private val scope: CoroutineScope,
  private val suite: QuicActiveMigrationTestSuite,
  private val trace: MigrationTrace,
  private val serverLedger: EchoOwnershipLedger,
  private val data: StreamContinuityLedger,
) : suspend (QuicServer) -> Unit {

  override suspend fun invoke(server: QuicServer) {
    // The server echoes in its own job so this call can go on to act as the client; connections
    // are served concurrently with the client block below.
    val serverJob = scope.launch {
      server.connections {
        suite.echoOneStream(this, serverLedger)
      }
    }

    try {
      // The client side's qlog goes to the shared trace.
      val options =
        suite.transferQuicOptions.copy(
          qlogWriter = trace.capture("client"),
        )
      withQuicConnection("127.0.0.1", server.port, options, connectTimeout = 10.seconds.scaled) {
        val stream = openStream()

        // Warm-up: one chunk sent and echoed back before any migration.
        suite.sendChunk(stream, id = 0, ledger = data)
        // Reading everything back now means later drains count only bytes sent during and after
        // the migration.
        suite.drainUntilCaughtUp(stream, data, "warm-up")

        // Migration issued while a read is parked on the stream.
        // The coroutineScope waits for every child launched by migrationSendScope, so the drain
        // below starts only after the migration step has finished.
        coroutineScope { migrationSendScope(suite, this@withQuicConnection, stream, data) }

        suite.drainUntilCaughtUp(stream, data, "after a migration under a parked read")

        // Deadline sweep on the same stream, then every sent byte must have come back.
        coroutineScope { deadlineSweepScope(suite, stream, data, this@withQuicConnection) }
        suite.drainUntilCaughtUp(stream, data, "after the deadline sweep")
        data.assertEverySentByteCameBack("aMigrationAcrossAnInFlightReadLosesNoBytes")
        // Closes the stream only after the byte check has passed.
        stream.close()
      }
    } finally {
      // Cancels the echo job whether the client block succeeded or threw; without it the server
      // keeps waiting on connections and the test never ends.
      serverJob.cancel()
    }
  }
}
