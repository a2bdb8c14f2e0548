package com.elbevel.socket.quic

/**
 * Which window one send call sends under.
 */
internal sealed interface SendWindow {
    /** The most this call may assemble. */
    public val bytes: Int

    /** Path validation: [PATH_VALIDATION_EXPANSION], never the full window. */
    public data object ValidationFloor : SendWindow {
        /**
         * 1200 bytes, smaller than Full's 1350, so a validation send stays under the floor.
         */
        override val bytes: Int get() = PATH_VALIDATION_EXPANSION
    }

    /** A full datagram. */
    public data object Full : SendWindow {
        override val bytes: Int get() = 1350
    }
}
