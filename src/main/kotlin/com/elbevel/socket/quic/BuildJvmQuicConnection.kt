/*
 * Builds a client QUIC connection on the JVM. It checks that the buffer factory gives native
 * memory, opens a UDP path (a socket of its own or a shared port), has quiche create the
 * connection and wraps it in a QuicheDriver running in a fresh supervisor scope. The caller gets a
 * DriverQuicConnection once the handshake has settled, or at once when a resumed session holds its
 * first flight for early data. Before returning, each failure path releases what was set up: the
 * path and peer address if creation throws, and the driver and scope through abandon if the
 * handshake times out or closes.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.buffer.nativeMemoryAccess
import com.elbevel.socket.TransportConfig
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Dials [endpoint] (a literal address) as [serverName]: opens the path (a socket of its own for
 * [QuicClientBinding.OwnSocket]), creates the quiche connection, starts its driver and waits up to
 * [timeout] for the handshake to settle. A resumed connection that offers early data returns as soon
 * as it can send it.
 */
internal suspend fun buildJvmQuicConnection(
    endpoint: QuicEndpoint,
    serverName: String,
    quicOptions: QuicOptions,
    transport: TransportConfig,
    timeout: Duration,
    api: QuicheApi,
    tuning: QuicheDriverTuning,
    binding: QuicClientBinding,
): DriverQuicConnection {
    // Checked first, so a factory without native memory fails with IllegalArgumentException before
    // any socket is opened.
    val bufferFactory = transport.bufferFactory.requireNativeMemory()
    val peerInet = InetSocketAddress(InetAddress.getByName(endpoint.host), endpoint.port)
    // lateinit because the shared-port drop callback and the registry sink refer to the driver
    // before it is constructed; neither may run before the assignment below.
    lateinit var driver: QuicheDriver
    // Null for an OwnSocket binding, and null when servingOn gives nothing for the shared channel.
    val riding = (binding as? QuicClientBinding.Shared)?.channel?.let(SharedQuicheServer::servingOn)
    // The same source connection id goes to quiche, to sharedPortPath and to riding.carry.
    val scid = tuning.random.nextBytes(LOCAL_CID_BYTES)
    val (path, origin) = when (binding) {
        QuicClientBinding.OwnSocket -> {
            val factory = NioUdpChannelFactory(peerInet, bufferFactory)
            // Binds the wildcard address of the endpoint's family on port 0, so the OS picks the
            // local port.
            factory.openPath(wildcardFor(endpoint.host), 0) to ClientPathOrigin.Owned(factory)
        }
        is QuicClientBinding.Shared ->
            sharedPortPath(binding.channel, peerInet, bufferFactory, riding, scid) { riding?.drop(driver) } to ClientPathOrigin.SharedPort
    }
    // Native copy of the peer address; it is freed on a failed connect, otherwise it goes to the
    // driver's role.
    val peer = peerInet.toNativeSockAddr(bufferFactory)
    val conn = try {
        // The config is freed in the finally right after connect, whether connect returned or
        // threw.
        val cfg = buildQuicheConfig(api, quicOptions, tls = null, bufferFactory)
        try {
            val name = serverName.toByteArray()
            withNative(bufferFactory, name) { nameAddress ->
                withNative(bufferFactory, scid) { scidAddress ->
                    api.connect(nameAddress, name.size, scidAddress, scid.size, path.localSockAddrAddress, path.localSockAddrLen, peer.address, peer.length, cfg)
                }
            }
        } finally {
            api.configFree(cfg)
        }
    } catch (e: Throwable) {
        // Any failure while creating the connection closes the channel, releases the path and
        // frees the peer address before rethrowing.
        path.channel.close()
        path.release()
        peer.free()
        throw e
    }
    check(conn != 0L) { "quiche refused to create a connection to $endpoint" }
    val ticket = quicOptions.sessionTicket?.bytes
    // True only when a ticket exists and connSetSession returns 0: no ticket gives false, and a
    // rejected ticket (non-zero) also gives false.
    val resumed = ticket != null && withNative(bufferFactory, ticket) { api.connSetSession(conn, it, ticket.size) } == 0
    val firstFlight = if (resumed && quicOptions.earlyData) FirstFlight.HeldForEarlyData(CompletableDeferred()) else FirstFlight.Immediate
    // SupervisorJob keeps one failed child from cancelling the other coroutines in the driver's
    // scope.
    val scope = CoroutineScope(SupervisorJob() + tuning.driverContext + CoroutineName("quic-client"))
    driver = QuicheDriver(
        CallerClockQuicheApi(api, tuning.clock),
        conn,
        DriverRole.Client(peer, endpoint, path, origin, riding?.registry?.sinkFor { driver } ?: (path.channel as? SharedPortChannel)?.sourceIds),
        quicOptions,
        tuning,
        bufferFactory,
        firstFlight,
        ticketOffered = resumed,
    )
    // Registers the driver with the shared server under its scid before the driver starts.
    riding?.carry(driver, scid)
    driver.start(scope)
    val connection = DriverQuicConnection(driver, bufferFactory, SocketAddress(endpoint.host, endpoint.port), scope)
    try {
        // With FirstFlight.Immediate this waits for a settled state; with early data held nothing
        // is awaited and the block returns at once.
        withTimeout(timeout) {
            // With early data on offer the caller can write at once; otherwise wait for the handshake.
            if (firstFlight is FirstFlight.Immediate) driver.state.first(QuicheDriverAwaitEstablishedSettled())
        }
    } catch (e: TimeoutCancellationException) {
        // A timeout becomes a local close with HandshakeTimeout; abandon runs under NonCancellable
        // because the calling coroutine may itself be cancelled.
        val reason = QuicCloseReason.ByLocal(QuicError.HandshakeTimeout(timeout))
        withContext(NonCancellable) { abandon(driver, scope, reason) }
        throw QuicCloseException(reason, "QUIC handshake with $endpoint did not complete within $timeout", e)
    } catch (e: Throwable) {
        // Any other failure, caller cancellation included, abandons the driver with an unspecified
        // reason and rethrows.
        withContext(NonCancellable) { abandon(driver, scope, QuicCloseReason.Unspecified) }
        throw e
    }
    // The settled state may be Closed when the handshake failed rather than timed out.
    val settled = driver.state.value
    if (settled is QuicConnectionState.Closed) {
        abandon(driver, scope, settled.reason)
        throw QuicCloseException(settled.reason, "QUIC handshake with $endpoint failed", attribution = driver.attribution)
    }
    return connection
}

/** Stops a connection that never became usable. */
private suspend fun abandon(driver: QuicheDriver, scope: CoroutineScope, reason: QuicCloseReason) {
    // The driver stops and is joined before its scope is cancelled.
    driver.stop(reason)
    driver.join()
    scope.cancel()
}

/** This factory, once it is known to hand out buffers with native memory (quiche reads and writes them). */
internal fun BufferFactory.requireNativeMemory(): BufferFactory {
    // A one-byte probe buffer is allocated only to check for native memory and is freed at once.
    val probe = allocate(1)
    val native = probe.nativeMemoryAccess != null
    probe.freeNativeMemory()
    require(native) { "QUIC needs a BufferFactory whose buffers have native memory" }
    return this
}
