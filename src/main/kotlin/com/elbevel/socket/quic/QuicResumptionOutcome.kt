package com.elbevel.socket.quic

/**
 * The outcome of a resumed handshake. See the [QuicEarlyDataOutcome] type for
 * what happened to any early data.
 */
public sealed interface QuicResumptionOutcome {
    /**
     * The ticket was accepted, and earlyData reports what happened to any data sent before the
     * handshake finished.
     */
    public data class Resumed(
        val earlyData: QuicEarlyDataOutcome,
    ) : QuicResumptionOutcome

    /**
     * The session was not resumed, and reason says why.
     */
    public data class FullHandshake(
        val reason: QuicFullHandshakeReason,
    ) : QuicResumptionOutcome
}
