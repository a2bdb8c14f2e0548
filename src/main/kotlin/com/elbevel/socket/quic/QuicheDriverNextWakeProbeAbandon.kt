/*
 * Wraps a given duration in a ProbeAbandon wake, usable as a plain function value.
 */
package com.elbevel.socket.quic

import kotlin.time.Duration

internal class QuicheDriverNextWakeProbeAbandon : (Duration) -> QuicheDriver.Wake.ProbeAbandon {
    override fun invoke(duration: Duration): QuicheDriver.Wake.ProbeAbandon = QuicheDriver.Wake.ProbeAbandon(duration)
}
