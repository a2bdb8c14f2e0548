package com.elbevel.socket.quic

/**
 * An opaque hex-encoded identifier for the negotiated or resumed session.
 */
public data class QuicSessionId(
    public val hex: String,
) {
    /**
     * Prints the bare hex with no wrapper, so it can be dropped straight into logs or used as a
     * key.
     */
    override fun toString(): String = hex
}
