package com.elbevel.socket

/** The socket was closed, locally or by the peer. */
open class SocketClosedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    /** The peer reset the connection. */
    class ConnectionReset(message: String?, cause: Throwable? = null) : SocketClosedException(message, cause)
}
