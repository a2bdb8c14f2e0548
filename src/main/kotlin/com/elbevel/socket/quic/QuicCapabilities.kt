package com.elbevel.socket.quic

/**
 * What a QUIC provider requires of an adapter, published so a layer that knows
 * about its adapters but not about its provider can choose accordingly.
 */
public data class QuicCapabilities(
    /** Whether the provider needs packet buffers backed by native memory. */
    public val requiresNativeMemoryBuffers: Boolean = false,
) {
    public companion object {
        /**
         * Shared default with every requirement off, so a provider needing nothing special can
         * publish this one value instead of building its own.
         */
        public val None: QuicCapabilities = QuicCapabilities()
    }
}
