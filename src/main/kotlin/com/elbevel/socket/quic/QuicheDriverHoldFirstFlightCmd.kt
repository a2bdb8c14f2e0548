package com.elbevel.socket.quic

/** A tick without a command yields no command. */
internal class QuicheDriverHoldFirstFlightCmd : suspend (Unit) -> QuicheCmd? {
    /**
     * Ticks carry no command, so a wake-up without input maps to null.
     */
    override suspend fun invoke(unit: Unit): QuicheCmd? = null
}
