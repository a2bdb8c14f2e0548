package com.elbevel.socket.quic

/** One path of a connection as the driver last saw it. */
public data class QuicPathState(
    public val local: QuicLocalEndpoint,
    public val peer: QuicEndpoint,
    public val validation: PathValidation,
    public val active: Boolean,
)
