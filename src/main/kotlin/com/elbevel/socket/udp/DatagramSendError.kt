package com.elbevel.socket.udp

/** Why sending one datagram failed. */
public sealed interface DatagramSendError {
    /** The socket reported [cause]. */
    public data class Transport(
        public val cause: Throwable,
    ) : DatagramSendError
}

/** A datagram send that failed with a typed [error]. */
public class DatagramSendException(
    public val error: DatagramSendError,
) : Exception("datagram send failed: $error")
