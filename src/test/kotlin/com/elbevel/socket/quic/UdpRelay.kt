package com.elbevel.socket.quic

import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * A loopback UDP relay to [target], so a test can cut one path: each client address gets its own
 * upstream socket, and [blackholeAll] drops every datagram, both ways, of the flows open so far.
 */
internal class UdpRelay(private val target: InetSocketAddress) : AutoCloseable {
    /**
     * Bound to an ephemeral loopback port, which port reports.
     */
    private val front = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
    private val flows = ConcurrentHashMap<SocketAddress, DatagramChannel>()
    private val dropped = ConcurrentHashMap.newKeySet<SocketAddress>()

    val port: Int get() = (front.localAddress as InetSocketAddress).port

    init {
        // One upstream socket per client address, so the target sees a separate source for each
        // client.
        pump(front) { from, datagram -> flows.computeIfAbsent(from, ::openFlow).send(datagram, target) }
    }

    fun blackholeAll() {
        // Takes a snapshot of the keys, so clients that first send after this call still pass.
        dropped += flows.keys
    }

    private fun openFlow(client: SocketAddress): DatagramChannel =
        DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0)).also { upstream ->
            pump(upstream) { _, datagram -> if (client !in dropped) front.send(datagram, client) }
        }

    private fun pump(channel: DatagramChannel, forward: (SocketAddress, ByteBuffer) -> Unit) {
        thread(isDaemon = true) {
            val buffer = ByteBuffer.allocate(65535)
            while (true) {
                buffer.clear()
                // A closed channel makes receive throw, and the null from runCatching ends this
                // thread.
                val from = runCatching { channel.receive(buffer) }.getOrNull() ?: break
                buffer.flip()
                // The buffer is reused for the next receive, so forward must finish with it before
                // returning.
                if (from !in dropped) forward(from, buffer)
            }
        }
    }

    override fun close() {
        front.close()
        // Closing every channel is what stops the pump threads.
        flows.values.forEach { it.close() }
    }
}
