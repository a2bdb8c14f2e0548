package com.elbevel.socket.quic

import kotlin.time.Duration.Companion.seconds

/** JVM `withQuicServer(port, host, …) { server -> … }` helper. */
public suspend fun <R> withQuicServer(
    port: Int = 0,
    host: String? = null,
    tlsConfig: QuicTlsConfig,
    quicOptions: QuicOptions,
    timeout: kotlin.time.Duration = 15.seconds,
    block: suspend (QuicServer) -> R,
): R = withQuicServer<R>(QuicPortBinding.Own(port, host), tlsConfig, quicOptions, timeout, block)

/**
 * Bind a server under [binding], hand it
 * to [block], then close it on every exit path — normal return,
 * exception, or cancellation.
 */
public suspend fun <R> withQuicServer(
    binding: QuicPortBinding,
    tlsConfig: QuicTlsConfig,
    quicOptions: QuicOptions,
    timeout: kotlin.time.Duration = 15.seconds,
    block: suspend (QuicServer) -> R,
): R {
    // Binding happens before the try, so if bind throws or times out there is no server to close
    // and the exception propagates directly; only a successfully bound server reaches the finally.
    val server = defaultQuicEngine.bind(binding, tlsConfig, quicOptions, timeout)
    return try {
        block(server)
    } finally {
        // Runs on return, exception and cancellation alike; an exception thrown by close itself
        // would replace whatever block threw.
        server.close()
    }
}

/** [PeerCertificateSupport] of the default engine. */
public val peerCertificates: PeerCertificateSupport
    get() = defaultQuicEngine.peerCertificates

/** JVM `withQuicServer(port, host, certificate, …) { server -> … }` helper. */
public suspend fun <R> withQuicServer(
    port: Int = 0,
    host: String? = null,
    certificate: PeerCertificate,
    quicOptions: QuicOptions,
    timeout: kotlin.time.Duration = 15.seconds,
    block: suspend (QuicServer) -> R,
): R = withQuicServer<R>(QuicPortBinding.Own(port, host), certificate, quicOptions, timeout, block)

/**
 * Bind a server presenting [certificate] under [binding], hand it
 * to [block], then close it on every exit path — normal return,
 * exception, or cancellation.
 */
public suspend fun <R> withQuicServer(
    binding: QuicPortBinding,
    certificate: PeerCertificate,
    quicOptions: QuicOptions,
    timeout: kotlin.time.Duration = 15.seconds,
    block: suspend (QuicServer) -> R,
): R {
    // Same ordering as the config-based overload: a failed bind leaves nothing to close, so it
    // stays outside the try.
    val server = defaultQuicEngine.bind(binding, certificate, quicOptions, timeout)
    return try {
        block(server)
    } finally {
        server.close()
    }
}
