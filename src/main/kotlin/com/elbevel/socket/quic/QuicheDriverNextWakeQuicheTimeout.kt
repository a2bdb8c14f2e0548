/*
 * Wraps a given duration in a QuicheTimeout wake, usable as a plain function value.
 */
package com.elbevel.socket.quic

import kotlin.time.Duration

internal class QuicheDriverNextWakeQuicheTimeout : (Duration) -> QuicheDriver.Wake.QuicheTimeout {
    override fun invoke(duration: Duration): QuicheDriver.Wake.QuicheTimeout = QuicheDriver.Wake.QuicheTimeout(duration)
}
