package com.elbevel.socket.quic

import com.elbevel.buffer.flow.AddressedDatagramChannel

/** How a server gets its UDP socket: [Own] binds a fresh one, [Shared] uses one the caller holds. */
public sealed interface QuicPortBinding {
    /** Bind [host] (the wildcard when null) at [port] (0: any free port). */
    public data class Own(
        public val port: Int,
        public val host: String?,
    ) : QuicPortBinding

    /** Serve on the caller's [channel], which stays the caller's to close. */
    public class Shared(
        public val channel: AddressedDatagramChannel,
    ) : QuicPortBinding
}
