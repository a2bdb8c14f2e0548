/*
 * Wraps a given duration in a SilenceVerdict wake, usable as a plain function value.
 */
package com.elbevel.socket.quic

import kotlin.time.Duration

internal class QuicheDriverNextWakeSilenceVerdict : (Duration) -> QuicheDriver.Wake.SilenceVerdict {
    override fun invoke(duration: Duration): QuicheDriver.Wake.SilenceVerdict = QuicheDriver.Wake.SilenceVerdict(duration)
}
