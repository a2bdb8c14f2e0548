package com.elbevel.socket.quic

import com.elbevel.socket.NetworkState
import kotlin.time.Duration

/** Which session a connection is: its [session] trace id and the [wire] connection id it uses (hex). */
public data class QuicConnectionIdentity(
    public val session: QuicSessionId?,
    public val wire: String,
)

/** The network a connection last observed before it closed, and how long before the close. */
public data class NetworkAtClose(
    public val state: NetworkState,
    public val observedBefore: Duration,
) {
    /**
     * Gives, for example, "network=<state> observed=2s_before_close". The underscores keep the
     * duration one token in space-separated logs.
     */
    override fun toString(): String = "network=$state observed=${observedBefore}_before_close"
}
