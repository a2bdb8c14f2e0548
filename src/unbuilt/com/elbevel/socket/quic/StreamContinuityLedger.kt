package com.elbevel.socket.quic

import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.freeIfNeeded
import kotlinx.coroutines.sync.Mutex
import kotlin.math.max
import kotlin.math.min

/**
 * Ground truth for one stream's bytes, kept byte-exact on the test side.
 *
 * Every byte handed to the stream is recorded, and every byte read back is
 * compared **position by position, as soon as it arrives**, against what was
 * sent. A wrong, missing or extra byte fails on the read that carried it.
 *
 * The full sent history is kept, never trimmed, so memory grows with the total
 * bytes written to the stream. Mismatch reports only dump a window around the
 * failing offset for readability; the compare itself is against the cumulative
 * stream.
 *
 * All public operations are serialized on an internal [Mutex], acquired by
 * spinning on [Mutex.tryLock] so callers need not suspend. The sender and the
 * receiver both advance this ledger.
 */
internal class StreamContinuityLedger {
    private val listLock = Mutex()

    private inline fun <T> locked(block: () -> T): T {
        // tryLock is used because locked() is not a suspend function; Mutex is not reentrant, so a
        // block that calls another locked member (such as progress()) from inside would spin
        // forever.
        while (!listLock.tryLock()) {
            // Spin until the lock is free; callers are not suspending.
        }
        try {
            return block()
        } finally {
            listLock.unlock()
        }
    }

    // Full cumulative history, never trimmed.
    private val sent = ArrayList<Byte>()
    private val received = ArrayList<Byte>()

    /** Every byte handed to the stream, in send order. */
    fun recordSent(payload: ByteArray) =
        locked {
            for (b in payload) {
                sent.add(b)
            }
        }

    /**
     * Compares the next bytes the receiver consumed against what was sent,
     * position by position. Fails the instant one disagrees, or when the read
     * carried no data, so the failure surfaces on the read that caused it.
     */
    fun recordReceived(
        result: ReadResult,
        context: String,
    ) {
        // A non-Data result counts as a failure even when every sent byte has already come back,
        // since this is only called when more bytes are expected.
        if (result !is ReadResult.Data) {
            throw AssertionError(
                "$context: the stream ended before its bytes did — got $result with ${progress()}. " +
                    "A connection that migrates must not terminate the streams riding it (#393).",
            )
        }

        val buffer = result.buffer
        val chunk = ByteArray(buffer.remaining())
        // The buffer is freed even if readByte throws, so a failed read does not leak it; the copy
        // in chunk outlives the buffer.
        try {
            for (i in chunk.indices) chunk[i] = buffer.readByte()
        } finally {
            buffer.freeIfNeeded()
        }

        // The message is built under the lock but thrown after locked() returns, so the finally
        // unlocks before the exception propagates and later calls can still take the lock.
        locked { appendLocked(chunk) }?.let { throw AssertionError("$context: $it") }
    }

    /** Total bytes written to the stream. */
    val sentCount: Int get() = locked { sent.size }

    /** Total bytes received back and matched so far. */
    val receivedCount: Int get() = locked { received.size }

    /** `received/sent` progress, for failure messages. */
    fun progress(): String = locked { "${received.size} of ${sent.size} bytes echoed back" }

    /**
     * Asserts that every sent byte has been received back.
     */
    fun assertEverySentByteCameBack(context: String) {
        // A positive value means bytes are still outstanding; a surplus is already rejected in
        // appendLocked, so this is never negative.
        val missing = locked { sent.size - received.size }
        if (missing != 0) {
            throw AssertionError(
                "$context: $missing byte(s) written to the stream never came back (${progress()}) — " +
                    "the connection survived the migration but the stream lost data across it (#393).",
            )
        }
    }

    /**
     * Appends [chunk] to [received] position by position. Returns the failure
     * message to report (null when every byte matched); the caller throws it
     * after [locked] has released the lock. Stops at the first mismatch.
     */
    private fun appendLocked(chunk: ByteArray): String? {
        for (b in chunk) {
            val offset = received.size
            // Checked per byte, so a chunk that starts in range but runs past the end of sent
            // fails at the first byte beyond it.
            if (offset >= sent.size) {
                // More came back than was ever written: there is no position
                // left to compare.
                return render(
                    headline = "received more bytes than were ever written — the stream duplicated or reordered data",
                    offset = offset,
                    chunk = chunk,
                )
            }
            // A mismatched byte is never added, so received.size stays at the first bad offset and
            // later reads compare from there; a chunk is kept only up to its first failure.
            if (sent[offset] != b) {
                return render(
                    headline = "received 0x${b.hex()} at stream offset $offset where " +
                        "0x${sent[offset].hex()} was written — bytes were lost or reordered",
                    offset = offset,
                    chunk = chunk,
                )
            }
            received.add(b)
        }
        return null
    }

    /**
     * Renders the expected-vs-actual window around [offset]. The window is for
     * reading only — the compare is cumulative.
     */
    private fun render(
        headline: String,
        offset: Int,
        chunk: ByteArray,
    ): String {
        // The window is clamped to sent: for offset 10 with a window of 32 it covers [0,42), or
        // less if fewer bytes were sent. When offset equals sent.size, the window ends at the last
        // written byte.
        val from = max(0, offset - DUMP_WINDOW)
        val to = min(sent.size, offset + DUMP_WINDOW)
        val expected = ByteArray(to - from) { sent[from + it] }
        return buildString {
            appendLine(headline)
            appendLine("  written  [$from,$to) : ${expected.toHex()}")
            appendLine("  written  [$from,$to) : |${expected.toPrintable()}|")
            appendLine("  this read chunk      : ${chunk.toHex()}")
            appendLine("  this read chunk      : |${chunk.toPrintable()}|")
            append("  totals               : ${received.size} received / ${sent.size} written")
        }
    }

    private fun Byte.hex(): String {
        // Masking with 0xff turns a negative Byte into 0..255 so both nibbles index HEX, e.g. -1
        // becomes "ff".
        val v = toInt() and 0xff
        return "${HEX[v shr 4]}${HEX[v and 0xf]}"
    }

    private fun ByteArray.toHex(): String = joinToString(" ") { it.hex() }

    private fun ByteArray.toPrintable(): String =
        buildString(size) {
            for (b in this@toPrintable) {
                // Only printable ASCII from 0x20 to 0x7e is shown; Byte is signed, so bytes from
                // 0x80 upward are negative and also print as '.'.
                append(if (b >= 0x20 && b < 0x7f) b.toInt().toChar() else '.')
            }
        }

    private companion object {
        const val HEX = "0123456789abcdef"

        /** Bytes of context on each side of a mismatch. */
        const val DUMP_WINDOW = 32
    }
}
