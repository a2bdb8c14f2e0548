package com.elbevel.socket.quic

import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.flow.writeFully
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * Echo each opened stream until a read yields no data, then close.
 *
 * Each client-sent buffer is bracketed by [EchoOwnershipLedger] receipts.
 */
class EchoEveryStreamCollector(
    private val scope: QuicScope,
    private val ledger: EchoOwnershipLedger,
) : FlowCollector<QuicByteStream> {
    /**
     * Each stream gets its own coroutine in scope, so emit returns at once and one slow stream
     * never blocks collection of the next.
     */
    override suspend fun emit(value: QuicByteStream) {
        scope.launch {
            var failure: Throwable? = null
            try {
                while (true) {
                    val read = value.read(15.seconds.scaled)
                    // Any result other than Data, such as end of stream or a timeout result, ends
                    // the echo loop.
                    if (read !is ReadResult.Data) break
                    // The receipt is taken before writing so the release in finally always pairs
                    // with it.
                    val receipt = ledger.took(read.buffer)
                    try {
                        value.writeFully(read.buffer, 10.seconds.scaled)
                    } finally {
                        // finally, not straight-line: on a failed or cancelled writeFully the
                        // buffer must still be released.
                        ledger.release(receipt)
                    }
                }
            } catch (t: Throwable) {
                // Hold (don't rethrow) the error so we still close the stream before
                // signalling failure.
                failure = t
            }
            // Runs whether the loop ended normally or failed, so the stream is closed on both
            // paths.
            value.close()
            // Rethrown only after close so the failure still reaches the launching scope.
            failure?.let { throw it }
        }
    }
}
