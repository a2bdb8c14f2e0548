/*
 * Implements a QUIC connection by sending commands to a QuicheDriver and awaiting
 * CompletableDeferred answers; streams, datagrams, migration, close and the peer certificate all
 * take that route. Each opened or accepted stream is recorded as a StreamSlot by id.
 * DriverQuicByteStream calls back through the QuicheStreamAdapter methods, which look up the slot
 * and wait on its signal channels while quiche has no data or no room. Memory lent to the driver
 * must outlive the driver's use of it, so waits that lend memory go on without cancellation until
 * the driver answers.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.flow.BytesWritten
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.flow.SocketAddress
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A [QuicConnection] whose streams and commands go through [driver]. Coroutines launched in it run
 * in [scope], which ends with the connection.
 */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
internal class DriverQuicConnection(
    private val driver: QuicheDriver,
    override val bufferFactory: BufferFactory,
    val remoteAddress: SocketAddress,
    private val scope: CoroutineScope,
) : QuicConnection, QuicheBackedConnection, QuicheStreamAdapter, CoroutineScope by scope {
    /**
     * Filled by stream(); getValue on an id that was never registered throws
     * NoSuchElementException.
     */
    private val streams = ConcurrentHashMap<Long, StreamSlot>()

    override val quicheDriver: QuicheDriver get() = driver

    override val state: StateFlow<QuicConnectionState> get() = driver.state

    override suspend fun openStream(): QuicByteStream {
        // The driver completes this deferred with the new stream's slot.
        val slot = CompletableDeferred<StreamSlot>()
        driver.send(QuicheCmd.OpenStream(slot))
        return stream(slot.await())
    }

    /**
     * A closed incoming channel yields null, which turns into the driver's close exception.
     */
    override suspend fun acceptStream(): QuicByteStream =
        stream(driver.incoming.receiveCatching().getOrNull() ?: throw driver.closeException())

    private fun stream(slot: StreamSlot): QuicByteStream {
        streams[slot.id] = slot
        return DriverQuicByteStream(this, slot.id, bufferFactory)
    }

    override suspend fun migrate(target: MigrationTarget): MigrationResult {
        val result = CompletableDeferred<MigrationResult>()
        val cmd = QuicheCmd.Migrate(target, result)
        // trySend does not suspend; a refused command is handed to driver.failCommand instead.
        if (driver.commands.trySend(cmd).isFailure) driver.failCommand(cmd)
        return result.await()
    }

    /**
     * Sends CONNECTION_CLOSE with [error], waits as [QuicOptions.closeLinger] says for the close to
     * settle, then stops the driver and ends this connection's scope.
     */
    override suspend fun close(error: QuicError) {
        val done = CompletableDeferred<Unit>()
        try {
            // Skips CONNECTION_CLOSE when the state is already Closed or the queue refuses the
            // command; the finally block still runs.
            if (state.value !is QuicConnectionState.Closed && driver.commands.trySend(QuicheCmd.Close(error, done)).isSuccess) {
                done.await()
                when (val linger = driver.closeLinger) {
                    QuicCloseLinger.Immediate -> {}
                    is QuicCloseLinger.UntilPeerDone -> lingerBeforeClose(driver, linger.bound)
                }
            }
        } finally {
            // Even a cancelled close releases the connection.
            withContext(NonCancellable) {
                // NoError maps to a graceful close reason; any other error becomes ByLocal with
                // that error.
                driver.stop(if (error == QuicError.NoError) QuicCloseReason.Graceful else QuicCloseReason.ByLocal(error))
                driver.join()
                // Runs after join, so the buffers parked in pendingData are freed once the driver
                // has stopped.
                releaseUndeliveredReads()
            }
            scope.cancel()
        }
    }

    override val maxDatagramSize: MaxDatagramSize get() = driver.maxDatagramSize

    override val resumption: QuicResumptionOutcome get() = driver.resumption

    override val sessionTicket: QuicSessionTicketState get() = driver.sessionTicket

    override suspend fun sendDatagram(buffer: ReadBuffer) {
        // Checked before the buffer's memory, so a connection without DATAGRAM support fails with
        // IllegalStateException.
        check(maxDatagramSize is MaxDatagramSize.Writable) { "DATAGRAM frames were not negotiated on this connection" }
        // A buffer without native memory fails with IllegalArgumentException.
        val memory = requireNotNull(buffer.callerFedMemory()) { "a DATAGRAM is sent from native memory" }
        val result = CompletableDeferred<Int>()
        driver.send(QuicheCmd.DgramSend(memory, buffer.remaining(), result))
        val sent = result.awaitLent()
        // A negative count is a quiche error code.
        if (sent < 0) throw IOException("quiche dgram_send failed with $sent")
    }

    override suspend fun receiveDatagram(timeout: Duration): ReadBuffer? = withTimeoutOrNull(timeout) { nextDatagram() }

    /** The next DATAGRAM quiche holds; waits for the driver's signal while there is none. */
    private suspend fun nextDatagram(): ReadBuffer {
        while (true) {
            // Each attempt allocates a full-size buffer; an attempt that receives nothing frees it
            // below.
            val buf = bufferFactory.allocate(MAX_DATAGRAM_BYTES)
            val result = CompletableDeferred<StreamRecvResult>()
            driver.send(QuicheCmd.DgramRecv(buf.driverOwnedMemory(), MAX_DATAGRAM_BYTES, result))
            val received = result.awaitLent()
            if (received.result >= 0) {
                buf.position(received.result)
                buf.resetForRead()
                return buf
            }
            buf.freeNativeMemory()
            // QUICHE_ERR_DONE means no datagram is queued, so the loop waits for the driver's
            // signal and retries; any other negative code throws.
            if (received.result != QUICHE_ERR_DONE) throw IOException("quiche dgram_recv failed with ${received.result}")
            driver.datagramSignal.receive()
        }
    }

    override suspend fun peerCertificate(): PeerCertificate? {
        // The DER buffer is freed in the finally whether the read succeeds or throws.
        val der = bufferFactory.allocate(MAX_CERTIFICATE_BYTES)
        try {
            val length = readPeerCertDerThroughDriver(driver, der, MAX_CERTIFICATE_BYTES)
            // A length of zero or less means no certificate, so the result is null.
            return if (length > 0) PeerCertificate(der.bytesAt(0, length), privateKeyPem = null) else null
        } finally {
            der.freeNativeMemory()
        }
    }

    /** A read the last cancelled read left behind comes first; a read that times out is [ReadResult.Failed]. */
    override suspend fun streamRead(
        streamId: Long,
        bufferFactory: BufferFactory,
        bufferSize: Int,
        timeout: Duration,
    ): ReadResult {
        val slot = streams.getValue(streamId)
        // Data left by a cancelled read is returned at once, without consulting quiche or the
        // timeout.
        slot.pendingData.tryReceive().getOrNull()?.let { return ReadResult.Data(it) }
        // A timeout is reported as ReadResult.Failed, not thrown.
        return withTimeoutOrNull(timeout) { readFromDriver(slot, bufferFactory, bufferSize) }
            ?: ReadResult.Failed(TimeoutException("no data on stream $streamId within $timeout"))
    }

    /** Reads what quiche holds for [slot], waiting for the driver's signal while there is nothing. */
    private suspend fun readFromDriver(slot: StreamSlot, bufferFactory: BufferFactory, bufferSize: Int): ReadResult {
        while (true) {
            // Once Fin or Reset is recorded, no further receive is sent to the driver.
            when (slot.end) {
                StreamEnd.Fin -> return ReadResult.End
                is StreamEnd.Reset -> return ReadResult.Reset
                StreamEnd.Open -> {}
            }
            val buf = bufferFactory.allocate(bufferSize)
            val result = CompletableDeferred<StreamRecvResult>()
            // The buffer is lent to the driver, which writes the received bytes into it.
            driver.send(QuicheCmd.StreamRecv(slot.id, buf.driverOwnedMemory(), bufferSize, result))
            val received = try {
                result.await()
            } catch (e: CancellationException) {
                // The driver may still fill the buffer: wait for it, and keep what it read for the next read.
                withContext(NonCancellable) { awaitAbandoned(result) }
                // Only a normally completed receive is interpreted; Data is parked in pendingData
                // for the next streamRead, and interpret frees the buffer in every other case.
                if (!result.isCancelled && result.getCompletionExceptionOrNull() == null) {
                    (interpret(slot, buf, result.getCompleted()) as? ReadResult.Data)?.let { slot.pendingData.trySend(it.buffer) }
                }
                throw e
            }
            // Null means nothing has arrived, so the loop waits on dataSignal and retries with a
            // fresh buffer.
            interpret(slot, buf, received)?.let { return it }
            slot.dataSignal.receive()
        }
    }

    /** What one stream receive means for the reader; null when there is nothing yet. */
    private fun interpret(slot: StreamSlot, buf: PlatformBuffer, received: StreamRecvResult): ReadResult? {
        // For 100 received bytes the position moves to 100 and resetForRead leaves 100 readable
        // from the start; a FIN arriving with the data makes the next read return End.
        if (received.result > 0) {
            buf.position(received.result)
            buf.resetForRead()
            if (received.fin) slot.end = StreamEnd.Fin
            return ReadResult.Data(buf)
        }
        // Without data the buffer is freed; only the outcome is reported.
        buf.freeNativeMemory()
        return when {
            received.fin -> ReadResult.End.also { slot.end = StreamEnd.Fin }
            // A reset stores the peer's code, or 0 when none came with the result.
            received.result == QUICHE_ERR_STREAM_RESET ->
                ReadResult.Reset.also { slot.end = StreamEnd.Reset(received.errorCode ?: QuicAppErrorCode(0)) }
            // Nothing has arrived yet (or the peer has not sent on this stream at all).
            received.result == 0 || received.result == QUICHE_ERR_DONE || received.result == QUICHE_ERR_INVALID_STREAM_STATE -> null
            else -> ReadResult.Failed(IOException("quiche stream_recv failed with ${received.result}"))
        }
    }

    /** Writes as much of [buffer] as flow control takes within [timeout]; returns how much that was. */
    override suspend fun streamWrite(
        streamId: Long,
        buffer: ReadBuffer,
        timeout: Duration,
    ): Int {
        val slot = streams.getValue(streamId)
        val memory = requireNotNull(buffer.callerFedMemory()) {
            "a QUIC stream writes from native memory, and this ${buffer::class.simpleName} has none"
        }
        val total = buffer.remaining()
        var written = 0
        // On timeout the partial count is returned, not an exception: for 10000 bytes of which
        // flow control took 6000 in time, the result is 6000.
        withTimeoutOrNull(timeout) {
            while (written < total) {
                // Borrowing from memory.address + written makes each retry continue where the last
                // send stopped.
                val sent = send(slot, QuicheMemory.Borrowed(memory.address + written, buffer), total - written, fin = false)
                if (sent > 0) written += sent else slot.writableSignal.receive()
            }
        }
        // Ends the borrow after the loop, including when the timeout cut it short.
        memory.endBorrow()
        return written
    }

    /** One stream send; 0 when quiche has no room (or stream credit) yet. */
    private suspend fun send(slot: StreamSlot, memory: QuicheMemory, length: Int, fin: Boolean): Int {
        val result = CompletableDeferred<StreamSendResult>()
        driver.send(QuicheCmd.StreamSend(slot.id, memory, length, fin, result))
        val sent = result.awaitLent()
        return when {
            // A FIN-only send of length 0 counts as 1, so streamClose can tell an accepted FIN
            // from "no room".
            sent.result >= 0 -> if (fin && length == 0) 1 else sent.result
            // DONE and STREAM_LIMIT both mean "try later"; the caller then waits on
            // writableSignal.
            sent.result == QUICHE_ERR_DONE || sent.result == QUICHE_ERR_STREAM_LIMIT -> 0
            sent.result == QUICHE_ERR_STREAM_STOPPED ->
                throw IOException("stream ${slot.id} was stopped by the peer (code ${sent.errorCode?.code})")
            else -> throw IOException("quiche stream_send failed with ${sent.result} on stream ${slot.id}")
        }
    }

    /** Sends FIN on the stream. */
    override suspend fun streamClose(streamId: Long) {
        val slot = streams.getValue(streamId)
        // Retries until quiche accepts the FIN.
        while (send(slot, QuicheMemory.Empty, 0, fin = true) == 0) slot.writableSignal.receive()
    }

    override suspend fun streamShutdown(
        streamId: Long,
        direction: Int,
        errorCode: Long,
    ) {
        val result = CompletableDeferred<Int>()
        driver.send(QuicheCmd.StreamShutdown(streamId, direction, errorCode, result))
        // Waits for the driver's answer; the returned value is not used.
        result.await()
    }

    /**
     * Drains pendingData of every slot, freeing each PlatformBuffer; each slot's loop stops when
     * its channel is empty or holds a buffer of another type.
     */
    override fun releaseUndeliveredReads() {
        streams.values.forEach { slot ->
            while (true) (slot.pendingData.tryReceive().getOrNull() as? PlatformBuffer ?: break).freeNativeMemory()
        }
    }
}

/**
 * Awaits the driver's answer to a command that lent it memory; a cancelled wait still waits, without
 * cancellation, until the driver is done with that memory.
 */
private suspend fun <T> CompletableDeferred<T>.awaitLent(): T =
    try {
        // If this wait is cancelled before the driver answers, the finally keeps waiting without
        // cancellation.
        await()
    } finally {
        if (!isCompleted) withContext(NonCancellable) { join() }
    }

/** Largest peer certificate read. */
private const val MAX_CERTIFICATE_BYTES = 16 * 1024

/** A stream of a [DriverQuicConnection]: its reads come in buffers from [bufferFactory]. */
internal class DriverQuicByteStream(
    private val adapter: QuicheStreamAdapter,
    private val id: Long,
    private val bufferFactory: BufferFactory,
) : QuicByteStream {
    override val streamId: QuicStreamId = QuicStreamId(id)
    /**
     * Set by shutdownSend and reset; it makes a later shutdownSend a no-op.
     */
    private var sendFinished = false

    override suspend fun read(timeout: Duration): ReadResult =
        adapter.streamRead(id, bufferFactory, READ_CHUNK_BYTES, timeout)

    override suspend fun write(buffer: ReadBuffer, timeout: Duration): BytesWritten =
        BytesWritten(adapter.streamWrite(id, buffer, timeout))

    /**
     * Stops at the first buffer not written in full: buffers of 4 and 6 bytes where the second
     * gets only 2 give 6.
     */
    override suspend fun writeGathered(buffers: List<ReadBuffer>, timeout: Duration): BytesWritten {
        var total = 0
        for (buffer in buffers) {
            val written = adapter.streamWrite(id, buffer, timeout)
            total += written
            // streamWrite leaves the buffer's position alone, so remaining() is still the length
            // that was asked for.
            if (written < buffer.remaining()) break
        }
        return BytesWritten(total)
    }

    override suspend fun shutdownSend() {
        if (sendFinished) return
        adapter.streamClose(id)
        sendFinished = true
    }

    override suspend fun reset(code: Long) {
        // Shuts the write side with the given code; marking sendFinished keeps a later
        // shutdownSend from sending FIN.
        adapter.streamShutdown(id, QUICHE_SHUTDOWN_WRITE, code)
        sendFinished = true
    }

    /** Finishes sending; what the peer still sends can be read until it ends. */
    override suspend fun close() = shutdownSend()

    private companion object {
        // Size of the buffer allocated for each stream read.
        const val READ_CHUNK_BYTES = 16 * 1024
    }
}
