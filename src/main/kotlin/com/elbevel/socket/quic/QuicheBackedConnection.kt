package com.elbevel.socket.quic

/**
 * Connections backed by a [QuicheDriver] expose the driver via [quicheDriver].
 */
internal interface QuicheBackedConnection {
    /**
     * Lets code that is holding a connection reach the underlying driver.
     */
    val quicheDriver: QuicheDriver
}
