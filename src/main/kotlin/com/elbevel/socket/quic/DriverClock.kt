package com.elbevel.socket.quic

import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds

/** The clock a driver reads: [quicheTime] for quiche, [now] for its own timers (monotonic). */
internal interface DriverClock {
    fun quicheTime(): DriverTime

    /**
     * Monotonic, with an arbitrary origin: only the difference between two readings means
     * anything.
     */
    fun now(): Duration
}

/** Real time: quiche reads the live clock and [now] is the JVM's monotonic clock. */
internal object RealDriverClock : DriverClock {
    override fun quicheTime(): DriverTime = DriverTime.Real

    /**
     * The nanoTime origin is arbitrary; e.g. readings of 5s and 7s mean only that 2s passed.
     */
    override fun now(): Duration = System.nanoTime().nanoseconds
}
