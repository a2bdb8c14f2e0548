package com.elbevel.socket.quic

/**
 * Why the route probe could not report a usable local source address. The cause for
 * [ProbeRefused] is kept as a [Throwable] rather than stringified here. [SourceAddressUnnamed]
 * covers a probe that reported the unnamed address, which names no interface and so cannot
 * stand in for a local address.
 */
@InternalQuicApi
public sealed interface RouteProbeFailure {
    /**
     * Keeps the Throwable itself so callers can inspect its type; only describe turns it into
     * text.
     */
    public data class ProbeRefused(
        public val cause: Throwable,
    ) : RouteProbeFailure

    public data object SourceAddressUnknown : RouteProbeFailure

    public data class SourceAddressUnnamed(
        public val host: String,
    ) : RouteProbeFailure

    /**
     * Exhaustive over the sealed cases, so adding a failure kind forces a message here.
     */
    public fun describe(): String =
        when (this) {
            is ProbeRefused -> "the route probe could not be opened: $cause"
            // Distinct from SourceAddressUnnamed: here the probe connected but no address came
            // back at all.
            SourceAddressUnknown -> "the route probe connected but the platform reported no local address"
            is SourceAddressUnnamed -> "the route probe reported the unnamed address ($host), which names no interface"
        }
}
