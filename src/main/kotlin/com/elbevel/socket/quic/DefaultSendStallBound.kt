@file:JvmName("QuicheDriverTuningKt")

package com.elbevel.socket.quic

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Default bound on an outstanding datagram transmit.
 */
internal val DEFAULT_SEND_STALL_BOUND: Duration = 5.toDuration(DurationUnit.SECONDS)
