package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import java.net.PortUnreachableException
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.ClosedSelectorException
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runInterruptible

/** [UdpChannel] over a non-blocking, connected [chan]; a [Selector] parks the reader until data arrives. */
internal class NioUdpChannel(
    private val chan: DatagramChannel,
) : UdpChannel {
    /**
     * register throws unless chan is already non-blocking. OP_READ stays set, so each select wakes
     * whenever a datagram may be waiting.
     */
    private val selector = Selector.open().also { chan.register(it, SelectionKey.OP_READ) }
    private val scratch = ByteBuffer.allocateDirect(MAX_DATAGRAM_BYTES)

    override suspend fun send(buf: PlatformBuffer, len: Int, target: SendTarget): SendOutcome {
        // Copied out, so every retry below sends the same bytes.
        val bytes = buf.bytesAt(0, len)
        return sendOutcomeOf {
            val datagram = ByteBuffer.wrap(bytes)
            while (true) {
                try {
                    // A full socket buffer takes nothing; wait a moment and offer the datagram again.
                    while (chan.write(datagram) == 0) delay(1)
                    break
                } catch (_: PortUnreachableException) {
                    // An ICMP error about an earlier datagram, reported instead of sending this one:
                    // as on receive, quiche's own timers decide what it means. Send it again.
                }
            }
        }
    }

    override suspend fun receive(bufferFactory: BufferFactory): PlatformBuffer? {
        while (true) {
            scratch.clear()
            val from = try {
                // In non-blocking mode this returns null when nothing is queued, instead of
                // blocking.
                chan.receive(scratch)
            } catch (_: PortUnreachableException) {
                // An ICMP error about an earlier datagram; quiche's own timers decide what it means.
                continue
            } catch (_: ClosedChannelException) {
                return null
            }
            if (from != null) {
                scratch.flip()
                // The copy holds exactly the received bytes, because scratch is reused by the next
                // call.
                return bufferFactory.nativeCopy(ByteArray(scratch.remaining()).also { scratch.get(it) })
            }
            if (!selector.awaitReadable()) return null
        }
    }

    override fun close() {
        // Closing the selector also wakes a reader parked in select; its next selector call then
        // reports closed, and receive returns null.
        chan.close()
        selector.close()
    }
}

/**
 * Parks until this selector's channel may be readable; false once the selector is closed. A cancelled
 * wait returns nothing, so the channel keeps every datagram.
 */
internal suspend fun Selector.awaitReadable(): Boolean =
    try {
        // The blocking select runs on the IO pool. On cancellation runInterruptible interrupts it,
        // which wakes the select and throws CancellationException.
        runInterruptible(Dispatchers.IO) { select() }
        // Cleared, so that the next select records readiness afresh instead of finding the old key
        // already selected.
        selectedKeys().clear()
        true
    } catch (_: ClosedSelectorException) {
        false
    }

/** Largest UDP payload read in one receive. */
internal const val MAX_DATAGRAM_BYTES = 65535
