package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.flow.writeFully
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.junit.Test

/**
 * **Active** UDP-4-tuple migration: the QUIC connection is moved onto a fresh local port via
 * [QuicScope.migrate], and the bytes written on its streams must keep arriving intact across
 * the move.
 *
 * Subclasses supply the TLS material through [testTlsConfig]. [runQuicTest] bounds each test
 * and [wrapTestBody] lets a consumer wrap every test body.
 */
abstract class QuicActiveMigrationTestSuite {
    /** Pins the active connection-ID limit so repeated migrations run out of spare IDs. */
    private val testQuicOptions =
        QuicOptions(
            applicationProtocols = listOf("test"),
            connectTimeout = 10.seconds,
            activeConnectionIdLimit = PINNED_CID_LIMIT,
            disableActiveMigration = false,
        )

    /** The healthy-transfer profile: a longer, scaled connect deadline and the stock
     * connection-ID limit. */
    private val transferQuicOptions =
        QuicOptions(
            applicationProtocols = listOf("test"),
            connectTimeout = (30.seconds).scaled,
            disableActiveMigration = false,
        )

    /** Shared TLS material, prepared once by the consumer's test harness. */
    abstract fun testTlsConfig(): QuicTlsConfig

    /** Extension seam letting a consumer wrap each test body. */
    protected open suspend fun wrapTestBody(block: suspend () -> Unit) = block()

    @Test
    fun migrateReportsACapabilityNotAnAbsence() =
        runQuicTest(timeout = 30.seconds) {
            wrapTestBody {
                // use closes the client when the block ends, even on a failed assertion.
                // testServerPort!! throws if no server port is set.
                QuicClient(testTlsConfig(), testQuicOptions).use { client ->
                    val conn = client.connect("127.0.0.1", testServerPort!!)
                    // A plain migrate with no retry is used here. Any refusal, including a
                    // shortage of spare IDs, fails the test.
                    val result = conn.migrate()
                    assertIs<MigrationResult.Moved>(
                        result,
                        "migration reported $result: the socket ships active migration, so it must report the move rather than its absence",
                    )
                }
            }
        }

    /**
     * Opens a stream and proves it, moves the connection, then requires the same stream to echo on
     * the new path.
     */
    @Test
    fun streamSurvivesActiveMigrationToAFreshLocalPort() =
        runQuicTest(timeout = 40.seconds) {
            wrapTestBody {
                QuicClient(testTlsConfig(), testQuicOptions).use { client ->
                    val conn = client.connect("127.0.0.1", testServerPort!!)

                    val stream = conn.openBidirectionalStream()
                    // The payloads "h" and "i" differ, so a stale pre-move echo cannot pass as the
                    // post-move one.
                    assertEquals(
                        "h",
                        echoOnce(stream, "h", 1.seconds),
                        "the precondition stream must echo before the move, or whatever follows proves nothing",
                    )

                    // The stream is opened and proven before the move, so a failed echo afterwards
                    // points at the migration and not at stream setup.
                    val resumed = conn.migrate()
                    assertIs<MigrationResult.Moved>(
                        resumed,
                        "migration reported $resumed: the seat must hold on the fresh path so the echo below has a path to cross",
                    )

                    assertEquals(
                        "i",
                        echoOnce(stream, "i", 10.seconds),
                        "SHIPPING BUG: this stream was echoing a breath ago and goes silent the instant it is asked to cross the new path",
                    )
                }
            }
        }

    /**
     * Makes five moves on one stream with the connection-ID limit pinned at 4, retrying ID
     * shortages, and checks the echo after every move.
     */
    @Test
    fun theConnectionCanKeepMigratingPastTheConnectionIdLimit() =
        runQuicTest(timeout = 120.seconds) {
            wrapTestBody {
                QuicClient(testTlsConfig(), testQuicOptions).use { client ->
                    val conn = client.connect("127.0.0.1", testServerPort!!)

                    val stream = conn.openBidirectionalStream()
                    assertEquals("a", echoOnce(stream, "a", 1.seconds), "warm-up echo must arrive")

                    // Move one more time than the pinned limit allows spare connection IDs for.
                    var moved = 0
                    var moves = 0
                    // PINNED_CID_LIMIT is 4, so the loop runs five moves; the fifth one needs a
                    // connection ID beyond what the pinned limit leaves spare.
                    while (moves < PINNED_CID_LIMIT + 1) {
                        // moves is set to the attempt number before the migration, so a refusal
                        // can report moved, the count of moves that actually succeeded.
                        moves = moved + 1
                        // ID shortages are already retried here, so a refusal means the spare IDs
                        // did not come back in time or the move was refused outright.
                        val resumed = migrateReplenishingConnectionIds(conn)
                        assertIs<MigrationResult.Moved>(resumed, "refused after $moved successful moves")
                        moved = moves
                        // The tokens after the warm-up "a" are 'b' for move 1 through 'f' for move
                        // 5, so an echo left over from an earlier move cannot match a later one.
                        val token = ('a' + moves).toString()
                        assertEquals(
                            token,
                            echoOnce(stream, token, STREAM_READ_DEADLINE),
                            "the stream must still echo after move #$moves",
                        )
                    }
                }
            }
        }

    /**
     * Writes the payload, frees the buffer, then reads one result and decodes all of it as UTF-8.
     */
    private suspend fun echoOnce(
        receiver: QuicByteStream,
        payload: String,
        readTimeout: Duration,
    ): String {
        // Sized by payload.length, which equals the UTF-8 byte count only for ASCII payloads.
        // Every caller here passes one ASCII letter.
        val out =
            BufferFactory.deterministic().allocate(payload.length).apply {
                writeString(payload, Charset.UTF8)
                // The buffer is flipped to read mode so the write sends the bytes just written,
                // starting from the beginning.
                resetForRead()
            }
        try {
            receiver.write(out, 5.seconds)
        } finally {
            out.freeNativeMemory()
        }
        // Only one read is made, so a reply split over two reads returns just its first part.
        val resp = receiver.read(readTimeout) { buffer -> buffer.readString(buffer.remaining(), Charset.UTF8) }
        // Any result other than data becomes "no_data", so a silent stream fails the caller's
        // equality check with a readable value instead of throwing.
        return if (resp is ScopedRead.Data) resp.value else "no_data"
    }

    @Test
    fun streamBytesRemainAnInOrderPrefixAcrossAMigration() =
        runQuicTest(timeout = 40.seconds) {
            wrapTestBody {
                // The ledger records every sent and every echoed byte, so the final check compares
                // their counts.
                val data = StreamContinuityLedger()

                // These options keep the stock connection-ID limit and a longer connect deadline,
                // so the continuity checks are not cut short by ID exhaustion.
                QuicClient(testTlsConfig(), transferQuicOptions).use { client ->
                    val conn = client.connect("127.0.0.1", testServerPort!!)
                    // The move comes before chunk 8, once 8 × 64 = 512 bytes have been sent and
                    // none read back.
                    val stream = conn.openBidirectionalStream()

                    // Send part of the stream, move the connection, then send the rest; the echo
                    // must come back as one contiguous prefix of what was sent.
                    repeat(CONTINUITY_CHUNKS) { index ->
                        if (index == MIGRATE_AT_CHUNK) {
                            assertIs<MigrationResult.Moved>(
                                migrateReplenishingConnectionIds(conn),
                                "the client must accept its own migration before bytes are proven across it",
                            )
                        }
                        sendChunk(stream, index, data)
                    }

                    drainUntilCaughtUp(stream, data, "the complete migrated prefix must stay contiguous")
                    // The drain stops once the received count reaches the sent count; this check
                    // also catches a count that went past it.
                    assertEquals(
                        data.sentCount,
                        data.receivedCount,
                        "the echo must retain every byte sent across the one-sided migration",
                    )
                }
            }
        }

    /**
     * Starts a read before migrating so the move happens underneath it, then checks that the
     * echoed count matches the sent count.
     */
    @Test
    fun aMigrationAcrossAnInFlightReadLosesNoBytes() =
        runQuicTest(timeout = 60.seconds) {
            wrapTestBody {
                val data = StreamContinuityLedger()

                QuicClient(testTlsConfig(), transferQuicOptions).use { client ->
                    val conn = client.connect("127.0.0.1", testServerPort!!)
                    val stream = conn.openBidirectionalStream()

                    // Only chunks 0 through 7 are sent before the move. The rest follow after the
                    // parked read finishes.
                    repeat(MIGRATE_AT_CHUNK) { sendChunk(stream, it, data) }

                    // A read is parked on the stream while the connection moves underneath it.
                    coroutineScope {
                        // The read is started before the migration so that it is parked while the
                        // path changes. A timeout is tolerated because it may find nothing to
                        // return, and the drain below checks that no bytes went missing.
                        val parked = async { receiveIntoToleratingTimeout(stream, data, PARKED_READ_DEADLINE) }
                        assertIs<MigrationResult.Moved>(
                            migrateReplenishingConnectionIds(conn),
                            "the client must accept its own migration before bytes are proven across it",
                        )
                        // Awaiting inside coroutineScope makes sure the parked read has finished,
                        // with or without data, before more chunks are written to the same stream.
                        parked.await()
                    }

                    // Chunks 8 through 47 go out after the move.
                    for (index in MIGRATE_AT_CHUNK until CONTINUITY_CHUNKS) sendChunk(stream, index, data)

                    drainUntilCaughtUp(stream, data, "after an in-flight read crossed a migration")
                    assertEquals(
                        data.sentCount,
                        data.receivedCount,
                        "the in-flight read must not lose bytes across the migration",
                    )
                }
            }
        }

    private suspend fun echoOneStream(
        scope: QuicScope,
        ledger: EchoOwnershipLedger,
    ) {
        // Accepts exactly one stream, so further streams on the connection are not served by this
        // call.
        val stream = scope.acceptStream()
        try {
            while (true) {
                // Uses the same deadline as the client's drain reads, so the echo side waits as
                // long as the client does.
                val data = stream.read(STREAM_READ_DEADLINE)
                // The loop stops on any result other than data, such as end of stream, and the
                // finally block then closes the stream.
                if (data !is ReadResult.Data) break
                // The ledger owns the buffer until it has been written back.
                val receipt = ledger.took(data.buffer)
                try {
                    // The receipt is released even when the write back fails, so the ownership
                    // ledger never keeps a buffer that has already left the loop.
                    stream.writeFully(data.buffer, STREAM_WRITE_DEADLINE)
                } finally {
                    ledger.release(receipt)
                }
            }
        } finally {
            stream.close()
        }
    }

    private suspend fun sendChunk(
        stream: QuicByteStream,
        index: Int,
        data: StreamContinuityLedger,
    ) {
        val payload = chunkPayload(index)
        val out =
            BufferFactory.deterministic().allocate(payload.length).apply {
                writeString(payload, Charset.UTF8)
                resetForRead()
            }
        // The bytes are recorded as sent before the write, so the ledger already expects them when
        // an echo arrives.
        data.recordSent(payload.encodeToByteArray())
        try {
            stream.writeFully(out, STREAM_WRITE_DEADLINE)
        } finally {
            // The buffer is freed in the finally block, so a failed or timed-out write still
            // releases its native memory.
            out.freeNativeMemory()
        }
    }

    private suspend fun receiveInto(
        stream: QuicByteStream,
        data: StreamContinuityLedger,
        deadline: Duration,
        context: String,
    ) {
        val result =
            try {
                stream.read(deadline)
            } catch (cause: TimeoutCancellationException) {
                // The timeout is turned into an assertion failure that reports how far the ledger
                // had got, so a stall shows where the stream stopped.
                throw AssertionError("$context: read($deadline) timed out with ${data.progress()}", cause)
            }
        // The result is handed to the ledger whatever its kind, so a non-data result is left to
        // the ledger to judge.
        data.recordReceived(result, context)
    }

    // Like receiveInto, but a read that times out is tolerated and records nothing.
    private suspend fun receiveIntoToleratingTimeout(
        stream: QuicByteStream,
        data: StreamContinuityLedger,
        deadline: Duration,
    ) {
        val result =
            try {
                stream.read(deadline)
            } catch (_: TimeoutCancellationException) {
                return
            }
        data.recordReceived(result, "in-flight read across a migration")
    }

    private suspend fun drainUntilCaughtUp(
        stream: QuicByteStream,
        data: StreamContinuityLedger,
        context: String,
    ) {
        // Reading continues until the received count catches up with the sent count. Each read has
        // its own deadline, so a stalled echo fails with the ledger's progress rather than
        // hanging.
        while (data.receivedCount < data.sentCount) receiveInto(stream, data, STREAM_READ_DEADLINE, "$context: draining the echo")
    }

    private suspend fun migrateReplenishingConnectionIds(conn: QuicScope): MigrationResult {
        var result: MigrationResult = conn.migrate()
        var attempt = 0
        // Only a shortage of spare connection IDs is retried. Any other refusal, or a Moved
        // result, is returned at once. The retries are capped at 40 with 50 ms pauses, about two
        // seconds of waiting in all.
        while (result is MigrationResult.Unmoved.Failed.NoSpareConnectionId && attempt < CID_REPLENISH_RETRIES) {
            delay(CID_REPLENISH_BACKOFF)
            result = conn.migrate()
            // attempt counts only the retries after the first migrate, so there are at most 41
            // migrate calls in all.
            attempt += 1
        }
        return result
    }

    private fun chunkPayload(index: Int): String {
        // Four-digit padding keeps the label at 11 characters for indices 0 to 9999, so each
        // payload stays exactly 64 bytes.
        val label = "chunk-${index.toString().padStart(4, '0')}-"
        // For index 7, the label is "chunk-0007-" and it is padded with 'h' to 64 characters. The
        // pad letter cycles every 26 chunks, and the label is plain ASCII, so the byte count
        // equals CHUNK_BYTES.
        return label.padEnd(CHUNK_BYTES, 'a' + index % 26)
    }

    private companion object {
        private const val PINNED_CID_LIMIT = 4L
        /**
         * Each chunk is an 11-character label such as "chunk-0047-" plus 53 pad letters, so 48
         * chunks make 3072 bytes.
         */
        private const val CHUNK_BYTES = 64
        private const val CONTINUITY_CHUNKS = 48
        private const val PIPELINE_WINDOW = 4

        /** Chunk index at which a continuity run moves the connection. */
        private const val MIGRATE_AT_CHUNK = 8

        /** Deadline for each read of an echoed chunk, scaled for slow runners. */
        private val STREAM_READ_DEADLINE = (15.seconds).scaled

        /** Deadline for each chunk write, scaled for slow runners. */
        private val STREAM_WRITE_DEADLINE = (10.seconds).scaled

        /** Longer read deadline for the pipelined transfers. */
        private val PIPELINE_STALL_BUDGET = (20.seconds).scaled

        /** Chunk count for the pressure transfers. */
        private const val PRESSURE_CHUNKS = 128

        /** Escalating deadlines for reads whose completion is the object of the test. */
        private val READ_DEADLINE_LADDER =
            listOf(1.milliseconds, 2.milliseconds, 4.milliseconds, 8.milliseconds)

        /** Patient deadline for a read that stays parked while the connection moves. */
        private val PARKED_READ_DEADLINE = (5.seconds).scaled

        /** How many times a migration short of a spare connection ID is retried. */
        private const val CID_REPLENISH_RETRIES = 40

        /** Pause between those retries. */
        private val CID_REPLENISH_BACKOFF = 50.milliseconds
    }
}
