package com.elbevel.socket.quic

/** One resolved candidate of a connect: a literal address [host] and [port]. */
public data class QuicEndpoint(
    public val host: String,
    public val port: Int,
)

/** A local address a connection's path is bound to. */
public data class QuicLocalEndpoint(
    public val host: String,
    public val port: Int,
)

/** A candidate endpoint that lost a connect race, and why. */
public data class QuicCandidateLoss(
    public val endpoint: QuicEndpoint,
    public val cause: Throwable,
)

/** Who a client dials. */
public sealed interface QuicPeer {
    /** A host name (or literal) resolved to candidates at connect time. */
    public data class Named(
        public val hostname: String,
        public val port: Int,
    ) : QuicPeer
}
