package com.elbevel.socket.quic

/**
 * Which session closed and where its network stood at the moment it closed.
 */
public sealed interface QuicCloseAttribution {
    /** No identity or network state is attached to the close. */
    public data object Unattributed : QuicCloseAttribution {
        /**
         * Fixed text so log lines read the same whether or not a close was attributed.
         */
        override fun toString(): String = "unattributed"
    }

    /** The close together with the session identity and the network at close. */
    public data class Attributed(
        public val identity: QuicConnectionIdentity,
        public val network: NetworkAtClose,
    ) : QuicCloseAttribution {
        /**
         * Prints only the session and wire fields of the identity, followed by the network at
         * close.
         */
        override fun toString(): String =
            "session=${identity.session} wire=${identity.wire} $network"
    }
}
