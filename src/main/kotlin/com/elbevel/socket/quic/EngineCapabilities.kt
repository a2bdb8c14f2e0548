package com.elbevel.socket.quic

/** What a [QuicEngine] supports on this host. */
public data class EngineCapabilities(
    public val flowControl: Boolean,
    public val zeroRttSend: Boolean,
    public val zeroRttAccept: Boolean,
    public val incomingConnections: Boolean,
)
