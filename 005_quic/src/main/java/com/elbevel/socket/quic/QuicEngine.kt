package com.elbevel.socket.quic

import com.elbevel.socket.TransportConfig
import kotlin.time.Duration

/**
 * QUIC engine entry point — connect to a remote endpoint over QUIC or bind
 * a QUIC server endpoint.
 */
public interface QuicEngine {
    /**
     * Description of what this engine can do on the current host.
     */
    public val capabilities: EngineCapabilities

    /**
     * Dial [hostname]:[port] speaking QUIC with the TLS parameters from
     * [quicOptions]. Returns a handshaken [QuicConnection] on success.
     */
    public suspend fun connect(
        hostname: String,
        port: Int,
        quicOptions: QuicOptions,
        transport: TransportConfig,
        timeout: Duration,
    ): QuicConnection

    /**
     * Bind a QUIC server endpoint to [host]:[port] using [tlsConfig] for the
     * server certificate/key. Returns a listening [QuicServer].
     */
    public suspend fun bind(
        port: Int,
        host: String?,
        tlsConfig: QuicTlsConfig,
        quicOptions: QuicOptions,
        timeout: Duration,
    ): QuicServer
}
