package com.elbevel.socket.udp

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.flow.AddressedDatagramChannel
import com.elbevel.buffer.flow.Datagram
import com.elbevel.buffer.flow.DatagramReadResult
import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.socket.quic.MAX_DATAGRAM_BYTES
import com.elbevel.socket.quic.awaitReadable
import com.elbevel.socket.quic.nativeCopy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * A bound UDP socket that talks to any peer: a QUIC server's own socket, or one a caller shares
 * between a server and clients ([com.elbevel.socket.quic.QuicPortBinding.Shared],
 * [com.elbevel.socket.quic.QuicClientBinding.Shared]). Received payloads come from [bufferFactory].
 * The socket does not block: a [Selector] parks a reader, so a cancelled read takes no datagram.
 */
public class UdpSocket private constructor(
    private val chan: DatagramChannel,
    private val bufferFactory: BufferFactory,
) : AddressedDatagramChannel {
    /**
     * One direct buffer, sized to the largest datagram, is reused by every receive; this is why
     * receive must run on one coroutine at a time.
     */
    private val scratch = ByteBuffer.allocateDirect(MAX_DATAGRAM_BYTES)
    /**
     * The channel must already be non-blocking, because register rejects a blocking channel; bind
     * arranges this before construction.
     */
    private val selector = Selector.open().also { chan.register(it, SelectionKey.OP_READ) }

    /** The address the socket is bound to. */
    public val localAddress: SocketAddress =
        (chan.localAddress as InetSocketAddress).let { SocketAddress(it.address.hostAddress, it.port) }

    override suspend fun send(buffer: ReadBuffer, peer: SocketAddress) {
        // The bytes are copied and the position restored, so the caller's buffer is left as it was
        // handed in.
        val mark = buffer.position()
        val bytes = buffer.readByteArray(buffer.remaining())
        buffer.position(mark)
        withContext(Dispatchers.IO) {
            val datagram = ByteBuffer.wrap(bytes)
            // The host is resolved on every send; a literal address needs no lookup.
            val to = InetSocketAddress(InetAddress.getByName(peer.host), peer.port)
            // A full socket buffer takes nothing; wait a moment and offer the datagram again.
            while (chan.send(datagram, to) == 0) delay(1)
        }
    }

    /** The next datagram; [DatagramReadResult.Closed] once the socket is closed. Read from one coroutine at a time. */
    override suspend fun receive(): DatagramReadResult {
        while (true) {
            scratch.clear()
            val from = try {
                // The channel is non-blocking, so null means no datagram is waiting, not an error.
                chan.receive(scratch) as InetSocketAddress?
            } catch (_: ClosedChannelException) {
                return DatagramReadResult.Closed
            }
            if (from != null) {
                scratch.flip()
                // The bytes are copied out of scratch before the next receive reuses it.
                val payload = bufferFactory.nativeCopy(ByteArray(scratch.remaining()).also { scratch.get(it) })
                return DatagramReadResult.Received(Datagram(payload, SocketAddress(from.address.hostAddress, from.port)))
            }
            // A false result from the wait is reported as Closed.
            if (!selector.awaitReadable()) return DatagramReadResult.Closed
        }
    }

    override fun close() {
        chan.close()
        selector.close()
    }

    public companion object {
        /** Binds [host] (the IPv6/IPv4 wildcard when null) at [port] (0: any free port). */
        public fun bind(host: String? = null, port: Int = 0, bufferFactory: BufferFactory = BufferFactory.Default): UdpSocket {
            val chan = DatagramChannel.open()
            try {
                // This must happen before the constructor registers the channel with its selector.
                chan.configureBlocking(false)
                chan.bind(if (host == null) InetSocketAddress(port) else InetSocketAddress(InetAddress.getByName(host), port))
            } catch (e: Exception) {
                // If configuring or binding fails, the channel is closed before the error is
                // rethrown, so no open channel is left behind.
                chan.close()
                throw e
            }
            return UdpSocket(chan, bufferFactory)
        }
    }
}
