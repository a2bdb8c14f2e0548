package com.elbevel.socket.quic

import com.elbevel.buffer.PlatformBuffer
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicReference

/**
 * Commands sent to the event loop.
 * Most commands carry a CompletableDeferred result that the caller suspends on.
 */
internal sealed interface QuicheCmd {
    /**
     * A received datagram whose buffer the loop owns until release is called through one of the
     * ReleaseDoor paths.
     */
    class RecvPacket(
        val buf: PlatformBuffer,
        val len: Int,
        val source: PacketSource,
    ) : QuicheCmd {
        /**
         * Every packet starts as Held; the only transition is to Released, and it happens once.
         */
        private val lifetimeRef = AtomicReference<PacketLifetime>(PacketLifetime.Held)

        /** Current snapshot of whether this packet has been released. */
        val lifetime: PacketLifetime
            get() = lifetimeRef.get()

        /**
         * Retires the packet exactly once. A second release is a programming bug
         * and throws [RecvPacketReleasedTwice].
         */
        fun release(door: ReleaseDoor) {
            // getAndSet swaps the state atomically, so when two releases race exactly one of them
            // sees Held, and the buffer is freed and the source notified only once.
            val previous = lifetimeRef.getAndSet(PacketLifetime.Released(door))
            when (previous) {
                // Only the first release reaches this branch, which makes it the single owner of
                // the native memory free.
                PacketLifetime.Held -> {
                    // The native memory is freed before the source is notified, so the buffer is
                    // gone by the time the server socket learns the packet was consumed.
                    buf.freeNativeMemory()
                    // Server-socket packets notify their source once consumed.
                    when (source) {
                        is PacketSource.FromServerSocket -> source.onConsumed()
                        is PacketSource.FromPath -> {} // nothing to notify
                    }
                }
                is PacketLifetime.Released -> {
                    // The state is already Released(door) here; the first door is reported
                    // alongside the second, so the error names both release paths.
                    throw RecvPacketReleasedTwice(previous.door, door)
                }
            }
        }
    }

    /**
     * The paths that release a [RecvPacket]. Opaque markers for
     * the double-release error.
     */
    enum class ReleaseDoor {
        /**
         * Each constant marks a distinct release path, so a double-release error can say which two
         * paths collided.
         */
        Executed,

        RetiredPath,

        Failed,

        Refused,
    }

    /**
     * Ledger state for a [RecvPacket]'s buffer: the only owned fact is
     * "has this packet been released yet?"
     */
    sealed interface PacketLifetime {
        data object Held : PacketLifetime

        /**
         * Keeps the door of the first release, so a later second release can report it.
         */
        data class Released(
            val door: ReleaseDoor,
        ) : PacketLifetime
    }

    /**
     * Open a new stream. The event loop assigns the stream ID.
     * Result is the [StreamSlot] of the newly-allocated stream.
     */
    class OpenStream(
        val result: CompletableDeferred<StreamSlot>,
        val unidirectional: Boolean = false,
    ) : QuicheCmd

    /** Read data from a stream. */
    class StreamRecv(
        val streamId: Long,
        val buf: QuicheMemory,
        val bufLen: Int,
        val result: CompletableDeferred<StreamRecvResult>,
    ) : QuicheCmd

    /** Write data to a stream. */
    class StreamSend(
        val streamId: Long,
        val buf: QuicheMemory,
        val bufLen: Int,
        val fin: Boolean,
        val result: CompletableDeferred<StreamSendResult>,
    ) : QuicheCmd

    /** Shut down one direction of a stream. */
    class StreamShutdown(
        val streamId: Long,
        val direction: Int, // QUICHE_SHUTDOWN_READ=0, QUICHE_SHUTDOWN_WRITE=1
        val errorCode: Long,
        val result: CompletableDeferred<Int>,
    ) : QuicheCmd

    /** Send a DATAGRAM frame. */
    class DgramSend(
        val buf: QuicheMemory,
        val bufLen: Int,
        val result: CompletableDeferred<Int>,
    ) : QuicheCmd

    /** Receive a DATAGRAM frame. */
    class DgramRecv(
        val buf: QuicheMemory,
        val bufLen: Int,
        val result: CompletableDeferred<StreamRecvResult>,
    ) : QuicheCmd

    /** Read the peer's leaf certificate DER. */
    class PeerCert(
        val buf: QuicheMemory,
        val bufLen: Int,
        val result: CompletableDeferred<Int>,
    ) : QuicheCmd

    /** Read connection stats snapshot. */
    class Stats(
        val result: CompletableDeferred<QuicStatsSnapshot>,
    ) : QuicheCmd

    /** Read peer's QUIC transport parameters. */
    class PeerTransportParamsRead(
        val result: CompletableDeferred<PeerTransportParams?>,
    ) : QuicheCmd

    /** Read all connection source IDs. */
    class SourceIdsRead(
        val result: CompletableDeferred<List<ByteArray>>,
    ) : QuicheCmd

    /** Close the connection with [error]. */
    class Close(
        val error: QuicError,
        val result: CompletableDeferred<Unit>,
    ) : QuicheCmd

    /** Drive connection migration to [target]. See [MigrationTarget]. */
    class Migrate(
        val target: MigrationTarget,
        val result: CompletableDeferred<MigrationResult>,
    ) : QuicheCmd
}
