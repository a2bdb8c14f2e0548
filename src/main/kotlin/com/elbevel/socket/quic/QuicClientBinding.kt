package com.elbevel.socket.quic

import com.elbevel.buffer.flow.AddressedDatagramChannel

/**
 * How the outbound endpoint's socket is owned relative to the connections dialed
 * over it.
 *
 * [OwnSocket]: the endpoint owns its own socket.
 *
 * [Shared]: connections go over the caller-owned [Shared.channel].
 */
public sealed interface QuicClientBinding {
    /**
     * A data object, so it compares equal to itself and prints by name with no state to carry.
     */
    public data object OwnSocket : QuicClientBinding

    /**
     * A plain class rather than a data class, so two instances are equal only when they are the
     * same instance.
     */
    public class Shared(
        public val channel: AddressedDatagramChannel,
    ) : QuicClientBinding
}
