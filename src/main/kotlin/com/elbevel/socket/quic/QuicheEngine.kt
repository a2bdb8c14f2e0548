package com.elbevel.socket.quic

import com.elbevel.socket.TransportConfig
import kotlin.time.Duration

/**
 * [QuicEngine] backed by quiche through JNI.
 *
 * This engine supports both outgoing connections ([connect]) and incoming
 * ones ([bind] + a [QuicServer]).
 */
internal object QuicheEngine : QuicEngine {
    /**
     * Every flag is true, so callers can use flow control, send and accept 0-RTT data, and accept
     * incoming connections on this engine.
     */
    override val capabilities: EngineCapabilities =
        EngineCapabilities(
            flowControl = true,
            zeroRttSend = true,
            zeroRttAccept = true,
            incomingConnections = true,
        )

    /** Peer chains are provided by [JcaPeerCertificateBackend]. */
    override val peerCertificates: PeerCertificateSupport =
        PeerCertificateSupport.Available(JcaPeerCertificateBackend)

    override suspend fun connect(
        binding: QuicClientBinding,
        endpoint: QuicEndpoint,
        serverName: String,
        quicOptions: QuicOptions,
        transport: TransportConfig,
        timeout: Duration,
    ): QuicConnection {
        // Built once here, so the driver tuning and both taps below share one recorder.
        val trace = traceRecorderFor(quicOptions)
        val monitor = resolveNetworkMonitor(quicOptions.networkMonitor)
        // Observe the network-state source so the connection can decide what
        // its observations mean — see `ConnectionNetworkObservation`.
        val network = ConnectionNetworkObservation.of(monitor, RealDriverClock)
        // Loading happens on each connect, before the connection is built, because the build needs
        // the API.
        val api = loadQuicheApi()
        val connection =
            buildJvmQuicConnection(
                endpoint,
                serverName,
                quicOptions,
                transport,
                timeout,
                api,
                QuicheDriverTuning(captureFactory = { trace }, networkObservation = network),
                binding,
            )
        // Runs only after the build because observations feed into the finished connection.
        network.collectInto(connection)
        // The connectivity tap and auto-migration need the built connection.
        wireClientConnectivityTap(quicOptions, trace, connection, monitor)
        // Uses the path liveness of this connection's own driver, so it follows the same paths the
        // driver tracks.
        wireAutoMigration(
            quicOptions,
            connection,
            monitor,
            connection.quicheDriver.pathLiveness,
            trace,
        )
        return connection
    }

    /**
     * The trace lambda builds a new recorder each time it is invoked, unlike connect, which builds
     * one recorder up front.
     */
    override suspend fun bind(
        binding: QuicPortBinding,
        tlsConfig: QuicTlsConfig,
        quicOptions: QuicOptions,
        timeout: Duration,
    ): QuicServer =
        buildJvmQuicServer(binding, tlsConfig, quicOptions, QuicheDriverTuning(captureFactory = { traceRecorderFor(quicOptions) }))
}
