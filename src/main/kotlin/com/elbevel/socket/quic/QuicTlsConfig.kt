package com.elbevel.socket.quic

/** A server's TLS identity: its certificate chain and private key, as PEM text. */
public class QuicTlsConfig(
    public val certificateChainPem: String,
    public val privateKeyPem: String,
) {
    /** The key stays out of logs. */
    override fun toString(): String = "QuicTlsConfig"
}
