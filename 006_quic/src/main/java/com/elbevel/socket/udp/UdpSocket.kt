package com.elbevel.socket.udp

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.flow.AddressedDatagramChannel
import com.elbevel.buffer.flow.Datagram
import com.elbevel.buffer.flow.DatagramReadResult
import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.socket.quic.nativeCopy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.DatagramChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A bound UDP socket that talks to any peer: a QUIC server's own socket, or one a caller shares
 * between a server and clients ([com.elbevel.socket.quic.QuicPortBinding.Shared],
 * [com.elbevel.socket.quic.QuicClientBinding.Shared]). Received payloads come from [bufferFactory].
 */
public class UdpSocket private constructor(
    private val chan: DatagramChannel,
    private val bufferFactory: BufferFactory,
) : AddressedDatagramChannel {
    private val scratch = ByteBuffer.allocateDirect(65535)

    /** The address the socket is bound to. */
    public val localAddress: SocketAddress =
        (chan.localAddress as InetSocketAddress).let { SocketAddress(it.address.hostAddress, it.port) }

    override suspend fun send(buffer: ReadBuffer, peer: SocketAddress) {
        val mark = buffer.position()
        val bytes = buffer.readByteArray(buffer.remaining())
        buffer.position(mark)
        withContext(Dispatchers.IO) {
            chan.send(ByteBuffer.wrap(bytes), InetSocketAddress(InetAddress.getByName(peer.host), peer.port))
        }
    }

    /** The next datagram; [DatagramReadResult.Closed] once the socket is closed. Read from one coroutine at a time. */
    override suspend fun receive(): DatagramReadResult =
        withContext(Dispatchers.IO) {
            scratch.clear()
            val from = try {
                chan.receive(scratch) as InetSocketAddress
            } catch (_: ClosedChannelException) {
                return@withContext DatagramReadResult.Closed
            }
            scratch.flip()
            val payload = bufferFactory.nativeCopy(ByteArray(scratch.remaining()).also { scratch.get(it) })
            DatagramReadResult.Received(Datagram(payload, SocketAddress(from.address.hostAddress, from.port)))
        }

    override fun close() {
        chan.close()
    }

    public companion object {
        /** Binds [host] (the IPv6/IPv4 wildcard when null) at [port] (0: any free port). */
        public fun bind(host: String? = null, port: Int = 0, bufferFactory: BufferFactory = BufferFactory.Default): UdpSocket {
            val chan = DatagramChannel.open()
            try {
                chan.bind(if (host == null) InetSocketAddress(port) else InetSocketAddress(InetAddress.getByName(host), port))
            } catch (e: Exception) {
                chan.close()
                throw e
            }
            return UdpSocket(chan, bufferFactory)
        }
    }
}
