package com.elbevel.socket.quic

import com.elbevel.socket.TransportConfig
import kotlin.time.Duration

/**
 * QUIC engine handle.
 */
interface QuicEngine {
    /**
     * Inspection of the features this engine advertises. Decisions based on
     * QUIC capabilities (e.g. "should I try a second stream?") should consult
     * this rather than call in and catch [QuicProtocolException].
     */
    val capabilities: EngineCapabilities

    /** Minting and reading peer certificates; engines that cannot keep the default. */
    val peerCertificates: PeerCertificateSupport get() = PeerCertificateSupport.Unavailable

    /** Opens a client connection to [hostname]:[port], racing its resolved candidates. */
    suspend fun connect(
        hostname: String,
        port: Int,
        quicOptions: QuicOptions,
        transport: TransportConfig,
        timeout: Duration,
    ): QuicConnection =
        connectRacing(this, QuicClientBinding.OwnSocket, QuicPeer.Named(hostname, port), quicOptions, transport, timeout).connection

    /**
     * Opens a client connection to one resolved [endpoint], presenting [serverName] (SNI) and using
     * the socket [binding] gives.
     */
    suspend fun connect(
        binding: QuicClientBinding,
        endpoint: QuicEndpoint,
        serverName: String,
        quicOptions: QuicOptions,
        transport: TransportConfig,
        timeout: Duration,
    ): QuicConnection

    /**
     * Server-side accept loop entry point.
     *
     * @param binding quic-specific port binding — Own a fresh port or Share
     *   an already claimed UDP socket. See [QuicPortBinding].
     * @param tlsConfig server identity (cert chain + private key)
     * @param quicOptions QUIC-protocol-level configuration
     * @param timeout time to wait for the bind to complete
     * @return a [QuicServer] handle. Caller hands [QuicServer.connections] a handler
     *   to accept connections.
     */
    suspend fun bind(
        binding: QuicPortBinding,
        tlsConfig: QuicTlsConfig,
        quicOptions: QuicOptions,
        timeout: Duration,
    ): QuicServer

    /** Server-side entry point presenting a minted [certificate] as the server identity. */
    suspend fun bind(
        binding: QuicPortBinding,
        certificate: PeerCertificate,
        quicOptions: QuicOptions,
        timeout: Duration,
    ): QuicServer = bind(binding, certificate.tlsConfig, quicOptions, timeout)

    /**
     * Legacy single-port + optional-host bind. Delegates to the
     * `QuicPortBinding.Own(port, host)` path.
     *
     * **Prefer** `bind(binding, tlsConfig, quicOptions, timeout)`
     * for new code.
     */
    @Deprecated(
        message = "Superseded by QuicPortBinding, which also expresses a shared port.",
        replaceWith = ReplaceWith(
            "bind(QuicPortBinding.Own(port, host), tlsConfig, quicOptions, timeout)",
        ),
    )
    /**
     * Default body, so an implementation that overrides only the QuicPortBinding overload still
     * supports this legacy form. The two arguments map one-to-one onto QuicPortBinding.Own, and
     * tlsConfig, quicOptions and timeout pass through unchanged, so both overloads bind the same
     * way. A null host is forwarded as-is into Own rather than replaced here. An implementation
     * that overrides this method breaks that equivalence.
     */
    suspend fun bind(
        port: Int,
        host: String?,
        tlsConfig: QuicTlsConfig,
        quicOptions: QuicOptions,
        timeout: Duration,
    ): QuicServer = bind(QuicPortBinding.Own(port, host), tlsConfig, quicOptions, timeout)
}

/** The engine the top-level entry functions use. */
internal val defaultQuicEngine: QuicEngine get() = QuicheEngine
