package com.elbevel.socket.quic

/** The largest DATAGRAM payload the connection can send now. */
sealed interface MaxDatagramSize {
    /**
     * sendDatagram requires this variant and refuses to send otherwise.
     */
    data class Writable(val bytes: Int) : MaxDatagramSize

    /** The peer did not negotiate DATAGRAM frames (or the handshake has not told yet). */
    data object NotNegotiated : MaxDatagramSize
}
