package com.elbevel.socket.quic

/** Where a connection stands. */
public sealed interface QuicConnectionState {
    public data object Handshaking : QuicConnectionState

    /**
     * Only Closed carries data: its reason.
     */
    public data object Established : QuicConnectionState

    /** The connection is over, for [reason]. */
    public data class Closed(
        public val reason: QuicCloseReason,
    ) : QuicConnectionState
}
