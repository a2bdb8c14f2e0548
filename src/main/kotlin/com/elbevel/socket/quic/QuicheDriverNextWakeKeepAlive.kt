/*
 * Wraps a given duration in a KeepAlive wake, usable as a plain function value.
 */
package com.elbevel.socket.quic

import kotlin.time.Duration

internal class QuicheDriverNextWakeKeepAlive : (Duration) -> QuicheDriver.Wake.KeepAlive {
    override fun invoke(duration: Duration): QuicheDriver.Wake.KeepAlive = QuicheDriver.Wake.KeepAlive(duration)
}
