package com.elbevel.socket.quic

// The clock a driver runs on: real time, or a virtual clock it advances itself.
internal sealed interface DriverTime {
    object Real : DriverTime

    /**
     * Nanos are absolute virtual time; the driver replaces the instance to advance it.
     */
    data class Virtual(
        // Virtual time in nanoseconds.
        val nanos: Long,
    ) : DriverTime
}
