package com.elbevel.socket.quic

import com.elbevel.socket.quic.trace.TraceCapture

import kotlin.coroutines.CoroutineContext
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

import kotlinx.coroutines.Dispatchers

/**
 * Driver runtime tuning: the context, clocks, randomness, trace capture and network
 * observation a driver runs with.
 */
internal class QuicheDriverTuning(
    val driverContext: CoroutineContext = Dispatchers.Default,
    val clock: DriverClock = RealDriverClock,
    val random: Random = Random.Default,
    val wallClock: () -> Instant = { Clock.System.now() },
    val captureFactory: () -> TraceCapture = { TraceCapture.Off },
    val networkObservation: ConnectionNetworkObservation = ConnectionNetworkObservation.Unobserved,
    /**
     * Bound on the connection's datagram transmits.
     */
    val sendStallBound: Duration = DEFAULT_SEND_STALL_BOUND,
)
