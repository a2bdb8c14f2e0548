package com.elbevel.socket.quic

/**
 * Which session closed, why it closed, and the network state at the moment of
 * the close.
 */
public data class QuicCloseContext(
    public val identity: QuicConnectionIdentity,
    public val reason: QuicCloseReason,
    public val network: NetworkAtClose,
) {
    /**
     * Same layout as an attributed close with the reason inserted before the network, so log lines
     * from both line up.
     */
    override fun toString(): String =
        "session=${identity.session} wire=${identity.wire} reason=$reason $network"
}
