package com.elbevel.socket.quic

/**
 * Provenance of a [ClientPath]'s [UdpChannel].
 */
public sealed interface ClientPathOrigin {
    /** Channel opened via the given [UdpChannelFactory]. */
    public class Owned(
        public val factory: UdpChannelFactory,
    ) : ClientPathOrigin

    /** Channel on a shared port rather than one opened via a factory. */
    public data object SharedPort : ClientPathOrigin
}
