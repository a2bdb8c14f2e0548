package com.elbevel.socket.quic

import com.elbevel.buffer.PlatformBuffer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Reads the peer's certificate DER into [der] through the driver's command channel and suspends
 * until the driver replies.
 *
 * The reply is always joined under [NonCancellable] before returning or rethrowing, so the driver
 * is done with [der] even when the await was cancelled.
 */
internal suspend fun readPeerCertDerThroughDriver(
    driver: QuicheDriver,
    der: PlatformBuffer,
    capacity: Int,
): Int {
    // Completed by the driver with the number of bytes written into der.
    val deferred = CompletableDeferred<Int>()
    // der is handed over as driver-owned memory, so it must not be released or reused until the
    // driver replies.
    driver.commands.send(QuicheCmd.PeerCert(der.driverOwnedMemory(), capacity, deferred))
    try {
        // A cancelled await still reaches the finally block below before returning or rethrowing.
        return deferred.await()
    } finally {
        // Joined, not awaited: only waits for the driver to finish with the buffer.
        withContext(NonCancellable) { deferred.join() }
    }
}
