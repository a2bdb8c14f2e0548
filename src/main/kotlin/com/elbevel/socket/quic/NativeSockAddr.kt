package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetSocketAddress

/** A Linux `sockaddr_in`/`sockaddr_in6` in native memory, [length] bytes at [address]. */
internal class NativeSockAddr(
    private val buffer: PlatformBuffer,
    val length: Int,
) {
    /**
     * Valid only until free() is called.
     */
    val address: Long = buffer.driverOwnedNativeAddress()

    fun free() = buffer.freeNativeMemory()
}

/** Writes this address as a `sockaddr_in` (IPv4) or `sockaddr_in6` (IPv6) into native memory from [bf]. */
internal fun InetSocketAddress.toNativeSockAddr(bf: BufferFactory): NativeSockAddr {
    val ip = address
    val bytes = when (ip) {
        is Inet4Address -> ByteArray(SOCKADDR_IN_BYTES).also {
            // Only the low byte of the family is written. Byte 1 stays zero, which is the family
            // in little-endian order.
            it[0] = AF_INET.toByte()
            // sin_addr starts at byte 4, after the 2-byte family and the 2-byte port; the
            // remaining bytes stay zero.
            ip.address.copyInto(it, 4)
        }
        is Inet6Address -> ByteArray(SOCKADDR_IN6_BYTES).also {
            it[0] = AF_INET6.toByte()
            // sin6_addr starts at byte 8, after the family, the port and a zeroed 4-byte
            // sin6_flowinfo.
            ip.address.copyInto(it, 8)
            // sin6_scope_id, host byte order (little-endian on the supported machines).
            for (i in 0 until 4) it[24 + i] = (ip.scopeId ushr (8 * i)).toByte()
        }
        else -> throw IllegalArgumentException("not an IP address: $ip")
    }
    // The family is host order (little-endian); the port is network order.
    bytes[2] = (port ushr 8).toByte()
    // e.g. port 443 (0x01BB) is written as 0x01, then 0xBB.
    bytes[3] = port.toByte()
    val buffer = bf.allocate(bytes.size)
    buffer.writeBytes(bytes, 0, bytes.size)
    return NativeSockAddr(buffer, bytes.size)
}

private const val AF_INET = 2
private const val AF_INET6 = 10
private const val SOCKADDR_IN_BYTES = 16
private const val SOCKADDR_IN6_BYTES = 28
