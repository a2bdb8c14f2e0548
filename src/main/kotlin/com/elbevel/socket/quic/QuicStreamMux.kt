package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.flow.ReadResult
import com.elbevel.buffer.flow.StreamMux
import com.elbevel.buffer.freeIfNeeded
import com.elbevel.socket.TransportConfig
import com.elbevel.socket.transport.OverflowPolicy
import java.util.concurrent.TimeoutException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A [StreamMux] over one QUIC connection. Each value travels as a frame (4-byte big-endian length,
 * then [codec]'s bytes). Sending mints one outbound stream, fed from a buffer of [outboundCapacity]
 * values that [overflowPolicy] governs; the peer's streams are accepted and decoded into [received].
 * The pump coroutines run in [muxScope].
 */
internal class QuicStreamMux<T : Any>(
    private val scope: QuicScope,
    private val codec: Codec<T>,
    private val transport: TransportConfig,
    private val muxScope: CoroutineScope,
    outboundCapacity: Int,
    overflowPolicy: OverflowPolicy<T>,
) : StreamMux<T> {
    /**
     * With Suspend, send waits once outboundCapacity values are queued. The drop policies never
     * make send wait: they discard the oldest queued value or the new one.
     */
    private val outbound = when (overflowPolicy) {
        OverflowPolicy.Suspend -> Channel<T>(outboundCapacity)
        OverflowPolicy.DropOldest -> Channel(outboundCapacity, BufferOverflow.DROP_OLDEST)
        OverflowPolicy.DropLatest -> Channel(outboundCapacity, BufferOverflow.DROP_LATEST)
    }
    /** Each value the peer sent, kept until a collector takes it: once, in order. */
    private val decoded = Channel<T>(Channel.UNLIMITED)
    private val minting = Mutex()
    private val minted = mutableListOf<Job>()

    init {
        // The loop only ends when muxScope is cancelled or acceptStream throws. Each peer stream
        // gets its own pump, so a quiet stream never stalls accepting.
        muxScope.launch {
            while (true) {
                val stream = scope.acceptStream()
                launch { pumpIn(stream) }
            }
        }
    }

    /**
     * receiveAsFlow shares one channel, so several collectors split the values and each value
     * reaches just one of them.
     */
    override val received: Flow<T> get() = decoded.receiveAsFlow()

    /** The first value opens the one outbound stream this mux writes its frames on. */
    override suspend fun send(value: T) {
        minting.withLock {
            // Checked under the mutex so that two concurrent first sends open one stream, not two.
            if (minted.isEmpty()) {
                val stream = scope.openStream()
                minted += muxScope.launch { pumpOut(stream) }
            }
        }
        outbound.send(value)
    }

    /** Frames each queued value onto [stream], and ends the stream once the mux closes. */
    private suspend fun pumpOut(stream: QuicByteStream) {
        for (value in outbound) {
            val payload = codec.encode(value)
            val frame = transport.bufferFactory.allocate(FRAME_HEADER_BYTES + payload.remaining())
            val length = payload.remaining()
            // The length goes out big-endian: 300 bytes is written as 00 00 01 2C.
            for (shift in intArrayOf(24, 16, 8, 0)) frame.writeByte((length ushr shift).toByte())
            frame.write(payload)
            frame.resetForRead()
            // A write that times out takes part of the frame: the rest follows, or the framing breaks.
            while (frame.remaining() > 0) frame.position(frame.position() + stream.write(frame, WRITE_TIMEOUT).value)
            frame.freeNativeMemory()
        }
        stream.shutdownSend()
    }

    /** Decodes the frames of one peer stream until the peer ends it. */
    private suspend fun pumpIn(stream: QuicByteStream) {
        var pending = ByteArray(0)
        while (true) {
            val read = stream.read(READ_TIMEOUT)
            // An idle peer stream is still the peer's: keep decoding it.
            if (read is ReadResult.Failed && read.cause is TimeoutException) continue
            // Any other result, such as end of stream or a failure other than a timeout, ends this
            // stream's pump.
            if (read !is ReadResult.Data) return
            pending += read.buffer.readByteArray(read.buffer.remaining())
            read.buffer.freeIfNeeded()
            while (pending.size >= FRAME_HEADER_BYTES) {
                // Reads four bytes big-endian: 00 00 01 2C gives 300.
                val length = pending.take(FRAME_HEADER_BYTES).fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xff) }
                if (pending.size < FRAME_HEADER_BYTES + length) break
                decoded.send(codec.decode(BufferFactory.nativeCopy(pending.copyOfRange(FRAME_HEADER_BYTES, FRAME_HEADER_BYTES + length))))
                pending = pending.copyOfRange(FRAME_HEADER_BYTES + length, pending.size)
            }
        }
    }

    /** Finishes the streams this mux opened: what is queued is written, then the streams end. */
    suspend fun closeMintedConnections() {
        outbound.close()
        // Taking the mutex waits for a send that is minting a stream right now. The join lets
        // pumpOut drain the closed channel and send FIN.
        minting.withLock { minted.forEach { it.join() } }
    }

    private companion object {
        const val FRAME_HEADER_BYTES = 4
        val WRITE_TIMEOUT = 15.seconds
        val READ_TIMEOUT = 3600.seconds
    }
}
