package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.flow.AddressedDatagramChannel
import com.elbevel.buffer.flow.DatagramReadResult
import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.socket.udp.UdpSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * A client path over the caller's [channel] ([QuicClientBinding.Shared]): datagrams go to [peer]. When
 * a server serves the same socket ([riding]), its loop hands this connection its datagrams; otherwise
 * a [SharedSocketReader] does, telling connections apart by [scid] and the ids issued after it. The
 * channel stays the caller's; [onRelease] runs when the path is let go.
 */
internal fun sharedPortPath(
    channel: AddressedDatagramChannel,
    peer: InetSocketAddress,
    bufferFactory: BufferFactory,
    riding: SharedQuicheServer?,
    scid: ByteArray,
    onRelease: () -> Unit,
): NewPath {
    // Order matters: a ridden server's endpoint first, then the socket's own bound address, and
    // only then the wildcard of the peer's family with port 0.
    val bound = riding?.localEndpoint
        ?: (channel as? UdpSocket)?.localAddress?.let { QuicLocalEndpoint(it.host, it.port) }
        ?: QuicLocalEndpoint(wildcardFor(peer.address.hostAddress), 0)
    // Native memory, freed by release before onRelease runs.
    val local = localAddressFor(bound, peer.address.hostAddress).toNativeSockAddr(bufferFactory)
    return NewPath(
        channel = SharedPortChannel(channel, SocketAddress(peer.address.hostAddress, peer.port), readsItself = riding == null, scid),
        localSockAddrAddress = local.address,
        localSockAddrLen = local.length,
        localEndpoint = bound,
        release = {
            local.free()
            onRelease()
        },
    )
}

/** The local address quiche is told for a socket bound at [bound] talking to [peerHost]: the bound one, or the wildcard of the peer's family. */
internal fun localAddressFor(bound: QuicLocalEndpoint, peerHost: String): InetSocketAddress {
    val address = InetAddress.getByName(bound.host)
    return InetSocketAddress(if (address.isAnyLocalAddress) InetAddress.getByName(wildcardFor(peerHost)) else address, bound.port)
}

/** One connection's view of a shared [channel]: what it sends goes to [peer]. */
internal class SharedPortChannel(
    private val channel: AddressedDatagramChannel,
    val peer: SocketAddress,
    private val readsItself: Boolean,
    scid: ByteArray,
) : UdpChannel {
    /** Datagrams the [SharedSocketReader] found for this connection. */
    val inbox = Channel<ByteArray>(INBOX_CAPACITY)

    /**
     * Replaced wholesale by sourceIds while the reader's coroutine reads it in owns, so volatile
     * makes each new set visible there.
     */
    @Volatile
    private var ids = setOf(ConnectionIdKey.of(scid))

    /** Learns the connection's source ids, which the peer's packets carry as their destination. */
    val sourceIds = SourceIdSink { buffer, count ->
        ids = buffer.sourceIdKeys(count)
        // The sink owns the buffer it is handed: once the keys are copied out, it frees it.
        buffer.freeNativeMemory()
    }

    init {
        // A riding connection gets its datagrams from the server loop, so it joins no reader, and
        // close has nothing to leave.
        if (readsItself) SharedSocketReader.join(channel, this)
    }

    override suspend fun send(buf: PlatformBuffer, len: Int, target: SendTarget): SendOutcome =
        sendOutcomeOf { channel.send(BufferFactory.nativeCopy(buf.bytesAt(0, len)), peer) }

    override suspend fun receive(bufferFactory: BufferFactory): PlatformBuffer? {
        // When the server loop delivers, this suspends until cancelled and never returns a
        // datagram.
        if (!readsItself) awaitCancellation()
        // Null once the reader has closed the inbox after its read ended.
        return inbox.receiveCatching().getOrNull()?.let(bufferFactory::nativeCopy)
    }

    /** Whether [packet]'s destination connection id is one of this connection's. */
    fun owns(packet: ByteArray): Boolean {
        if (packet.isEmpty()) return false
        // A long header gives the id's length at byte 5; a short one carries an id of ours, of known length.
        val long = packet[0].toInt() and LONG_HEADER_BIT != 0
        val from = if (long) 6 else 1
        // A long header too short to have byte 5 gives length 0; with from = 6 the size check then
        // fails. Example: byte 5 = 8 reads the id from bytes 6 to 13, so the packet needs at least
        // 14 bytes.
        val length = if (long) packet.getOrElse(5) { 0 }.toInt() else LOCAL_CID_BYTES
        return packet.size >= from + length && ConnectionIdKey.of(packet.copyOfRange(from, from + length)) in ids
    }

    override fun close() {
        // Leaving as the last member cancels the shared read.
        if (readsItself) SharedSocketReader.leave(channel, this)
    }

    private companion object {
        const val INBOX_CAPACITY = 256
        const val LONG_HEADER_BIT = 0x80
    }
}

/**
 * Reads a shared socket that no server reads, for the connections riding it: one read at a time
 * while any is left, each datagram handed to the connection it is for (by peer, then by connection
 * id). The last connection to leave stops the read at once, and the socket stays its owner's.
 */
internal class SharedSocketReader private constructor(
    private val channel: AddressedDatagramChannel,
) {
    private val members = CopyOnWriteArrayList<SharedPortChannel>()
    /**
     * Launched at construction in its own scope, tied to no caller; only the last leave cancels
     * it.
     */
    private val job = CoroutineScope(Dispatchers.IO + CoroutineName("quic-client/shared-socket")).launch { read() }

    private suspend fun read() {
        while (true) {
            // Any result other than Received ends the read for every member.
            val datagram = (channel.receive() as? DatagramReadResult.Received)?.datagram ?: break
            val bytes = datagram.payload.readByteArray(datagram.payload.remaining())
            // A single member with this peer takes the datagram with no id check; several share
            // the peer only when one owns it. Unmatched datagrams, and those arriving when the
            // inbox already holds 256, are dropped.
            val sameOrigin = members.filter { it.peer == datagram.peer }
            (sameOrigin.singleOrNull() ?: sameOrigin.firstOrNull { it.owns(bytes) })?.inbox?.trySend(bytes)
        }
        // Closing the inboxes makes each member's receive return null.
        members.forEach { it.inbox.close() }
    }

    companion object {
        /**
         * Guarded by synchronized(readers): at most one reader per channel.
         */
        private val readers = HashMap<AddressedDatagramChannel, SharedSocketReader>()

        fun join(channel: AddressedDatagramChannel, member: SharedPortChannel) {
            synchronized(readers) { readers.getOrPut(channel) { SharedSocketReader(channel) }.members += member }
        }

        fun leave(channel: AddressedDatagramChannel, member: SharedPortChannel) {
            synchronized(readers) {
                val reader = readers[channel] ?: return
                reader.members -= member
                // The reader and its read go as soon as the member set is empty; a later join
                // starts a fresh one.
                if (reader.members.isEmpty()) {
                    readers.remove(channel)
                    reader.job.cancel()
                }
            }
        }
    }
}
