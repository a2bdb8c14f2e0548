package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.flow.AddressedDatagramChannel
import com.elbevel.buffer.flow.Datagram
import com.elbevel.buffer.flow.DatagramReadResult
import com.elbevel.buffer.flow.SocketAddress
import com.elbevel.buffer.nativeMemoryAccess
import com.elbevel.socket.udp.UdpSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Binds the server's socket ([QuicPortBinding.Own]) or takes the caller's ([QuicPortBinding.Shared]),
 * builds the quiche config with [tlsConfig], and starts serving.
 */
internal suspend fun buildJvmQuicServer(
    binding: QuicPortBinding,
    tlsConfig: QuicTlsConfig,
    quicOptions: QuicOptions,
    tuning: QuicheDriverTuning,
): QuicServer {
    val api = loadQuicheApi()
    // owned decides whether this server closes the socket, both on a failed build and on close.
    val (channel, owned) = when (binding) {
        is QuicPortBinding.Own -> UdpSocket.bind(binding.host, binding.port) to true
        is QuicPortBinding.Shared -> binding.channel to false
    }
    val cfg = try {
        buildQuicheConfig(api, quicOptions, tlsConfig, BufferFactory.Default)
    } catch (e: Throwable) {
        // A caller's socket is never closed here, even when the build fails.
        if (owned) channel.close()
        throw e
    }
    // A channel that is not a UdpSocket reports "::" and port 0.
    val local = (channel as? UdpSocket)?.localAddress ?: SocketAddress("::", 0)
    return SharedQuicheServer(api, cfg, channel, owned, QuicLocalEndpoint(local.host, local.port), quicOptions, tuning)
        .also { it.start() }
}

/**
 * A QUIC server on one UDP socket: a single loop reads every datagram, routes it by destination
 * connection id to its connection's driver, and accepts new connections from Initial packets.
 */
internal class SharedQuicheServer(
    private val api: QuicheApi,
    private val config: QuicConfigHandle,
    val channel: AddressedDatagramChannel,
    private val ownsChannel: Boolean,
    private val local: QuicLocalEndpoint,
    private val quicOptions: QuicOptions,
    private val tuning: QuicheDriverTuning,
) : QuicServer {
    val bufferFactory: BufferFactory = BufferFactory.Default

    @Volatile
    var closed = false
        private set

    val registry = QuicheConnectionTable()
    /**
     * Conflated: many drop calls before the loop wakes collapse into one drainCleanup.
     */
    val wakeups = Channel<Unit>(Channel.CONFLATED)
    private val addresses = PathAddressTable()
    private val replies = ServerReplyChannel(channel, PathTableLookup(addresses))
    /**
     * Completed once by connections; accepted connections wait on it in awaitHandler.
     */
    private val handler = CompletableDeferred<suspend QuicScope.() -> Unit>()
    private val scope = CoroutineScope(SupervisorJob() + tuning.driverContext + CoroutineName("quic-server"))
    /**
     * One native local address per family, chosen by localFor and freed in close.
     */
    private val localV4 = localAddressFor(local, "0.0.0.0").toNativeSockAddr(bufferFactory)
    private val localV6 = localAddressFor(local, "::").toNativeSockAddr(bufferFactory)
    /**
     * One scratch area reused for every datagram's header; it is freed only after the loop has
     * stopped.
     */
    private val header = bufferFactory.allocate(HEADER_SCRATCH_BYTES)
    private var loop: Job? = null

    override val port: Int get() = local.port

    /** The address this server's socket is bound to. */
    val localEndpoint: QuicLocalEndpoint get() = local

    override fun connections(handler: suspend QuicScope.() -> Unit) {
        check(this.handler.complete(handler)) { "this server already has its connection handler" }
    }

    /** Waits, as [QuicOptions.closeLinger] allows, for the peer to close [driver]'s connection first. */
    suspend fun lingerBeforeClose(driver: QuicheDriver) {
        (quicOptions.closeLinger as? QuicCloseLinger.UntilPeerDone)?.let { lingerBeforeClose(driver, it.bound) }
    }

    /** Registers this server as its socket's reader, so clients can ride it, and starts the loop. */
    fun start() {
        // Registered before the loop starts, so servingOn finds this server from the start.
        serving[channel] = this
        loop = scope.launch { serve() }
    }

    /** Routes the datagrams for a client connection that rides this server's socket, under its first [scid]. */
    fun carry(driver: QuicheDriver, scid: ByteArray) {
        registry.register(driver, setOf(ConnectionIdKey.of(scid)))
    }

    /** Stops routing to a client connection that rode this server's socket. */
    fun drop(driver: QuicheDriver) {
        // The routes are removed by the loop itself on the wakeup, not here.
        registry.enqueueCleanup(driver)
        wakeups.trySend(Unit)
    }

    /** The server loop: routes each datagram the reader hands in, and drops the routes of ended connections when woken. */
    private suspend fun serve() = coroutineScope {
        val inbound = Channel<DatagramReadResult>(INBOUND_CAPACITY)
        launch { readDatagrams(inbound) }
        // Fresh sentinels, matched by identity, so they can never be mistaken for a datagram
        // result.
        val readerDone = Any()
        val wake = Any()
        while (true) {
            val item = select<Any> {
                inbound.onReceiveCatching { receiveItem(it, readerDone) }
                wakeups.onReceive { wakeItem(wake) }
            }
            when (item) {
                // Either the reader finishing or the socket closing ends the loop.
                readerDone, DatagramReadResult.Closed -> break
                wake -> registry.drainCleanup()
                is DatagramReadResult.Received -> route(item.datagram)
            }
        }
    }

    /** Hands [datagram] to the connection its destination id names, accepting a new one from an Initial. */
    private suspend fun route(datagram: Datagram) {
        // quiche needs native memory; a heap payload is copied into a native buffer.
        val buf = datagram.payload.nativeOrCopy()
        val len = buf.remaining()
        val parsed = parseHeader(buf, len)
        // Nothing else owns buf yet, so every early return frees it here.
        if (parsed == null) {
            buf.freeNativeMemory()
            return
        }
        val driver = registry.lookup(ConnectionIdKey.of(parsed.dcid))
            ?: when (val outcome = registry.acceptOrRefuse(parsed) { scid -> accept(scid, parsed, datagram.peer) }) {
                is AcceptOutcome.Accepted -> outcome.driver
                is AcceptOutcome.Refused -> {
                    // Only an unsupported version is answered; NotInitial and AcceptRefused are
                    // dropped silently.
                    if (outcome.drop is ServerDatagramDrop.VersionNegotiated) negotiateVersion(parsed, datagram.peer)
                    buf.freeNativeMemory()
                    return
                }
            }
        // From here buf belongs to the RecvPacket command.
        deliver(driver, buf, len, datagram.peer)
    }

    /** quiche's reading of a datagram's header; null when it is not a QUIC packet. */
    private fun parseHeader(buf: PlatformBuffer, len: Int): ServerHeader? {
        // After close the scratch may be freed, so every datagram is dropped as unparsable.
        if (closed) return null
        val base = header.driverOwnedNativeAddress()
        // In-out: each length slot gives quiche the capacity, and quiche writes the actual length
        // back into it before the reads below.
        header.putLittleEndian(SCID_LEN_AT, MAX_CID_BYTES.toLong(), SIZE_T_BYTES)
        header.putLittleEndian(DCID_LEN_AT, MAX_CID_BYTES.toLong(), SIZE_T_BYTES)
        header.putLittleEndian(TOKEN_LEN_AT, MAX_TOKEN_BYTES.toLong(), SIZE_T_BYTES)
        val rc = api.headerInfo(
            buf.driverOwnedNativeAddress(), len, LOCAL_CID_BYTES,
            base + VERSION_AT, base + TYPE_AT,
            base + SCID_AT, base + SCID_LEN_AT,
            base + DCID_AT, base + DCID_LEN_AT,
            base + TOKEN_AT, base + TOKEN_LEN_AT,
        )
        if (rc < 0) return null
        return ServerHeader(
            version = header.littleEndianAt(VERSION_AT, 4).toInt(),
            type = header.littleEndianAt(TYPE_AT, 1).toInt(),
            scid = header.bytesAt(SCID_AT, header.littleEndianAt(SCID_LEN_AT, SIZE_T_BYTES).toInt()),
            dcid = header.bytesAt(DCID_AT, header.littleEndianAt(DCID_LEN_AT, SIZE_T_BYTES).toInt()),
        )
    }

    /** A new connection from [peer], answering its Initial under our source id [scid]. */
    private fun accept(scid: ByteArray, parsed: ServerHeader, peer: SocketAddress): QuicheDriver? {
        val peerAddress = peer.toNative()
        val localAddress = localFor(peer)
        val conn = try {
            withNative(bufferFactory, scid) { scidAddress ->
                api.accept(scidAddress, scid.size, 0L, 0, localAddress.address, localAddress.length, peerAddress.address, peerAddress.length, config)
            }
        } finally {
            peerAddress.free()
        }
        // A zero handle means quiche refused; the table turns this into AcceptRefused.
        if (conn == 0L) return null
        // lateinit lets the sink's lambda name the driver it is built into; it resolves the driver
        // only when called, after this assignment.
        lateinit var driver: QuicheDriver
        driver = QuicheDriver(
            CallerClockQuicheApi(api, tuning.clock),
            conn,
            DriverRole.Server(replies, registry.sinkFor { driver }, local, QuicEndpoint(peer.host, peer.port)),
            quicOptions,
            tuning,
            bufferFactory,
        )
        // Routed under both our fresh id and the client's chosen dcid, since the client's next
        // packets can still carry the dcid it chose.
        registry.register(driver, setOf(ConnectionIdKey.of(scid), ConnectionIdKey.of(parsed.dcid)))
        driver.start(scope)
        val accepted = AcceptedConnection(driver, peer)
        // Each connection runs its handler in its own coroutine, so a slow handler never holds up
        // the loop.
        scope.launch { ConnectionHandler(driver, this@SharedQuicheServer, accepted) { conn -> awaitHandler(conn)?.invoke(conn) }(this) }
        return driver
    }

    /** The installed handler, or null when the connection closes before there is one. */
    private suspend fun awaitHandler(conn: QuicScope): (suspend QuicScope.() -> Unit)? = coroutineScope {
        // The handler gives way to null when the connection closes before one is installed.
        val gone = async { conn.state.first { it is QuicConnectionState.Closed } }
        try {
            select {
                handler.onAwait { it }
                gone.onAwait { null }
            }
        } finally {
            // Without this cancel, coroutineScope would wait on gone forever when the handler
            // wins.
            gone.cancel()
        }
    }

    /** Queues the datagram on [driver], with a `recv_info` freed once quiche has read it. */
    private suspend fun deliver(driver: QuicheDriver, buf: PlatformBuffer, len: Int, peer: SocketAddress) {
        val from = peer.toNative()
        val to = localFor(peer)
        // Records which address this path key stands for, so replies sent through replies can find
        // the peer.
        addresses.put(api.decodePathKey(from.address), peer)
        // Native, freed together with from by the packet's release callback.
        val recvInfo = api.recvInfoNew(from.address, from.length, to.address, to.length)
        val cmd = QuicheCmd.RecvPacket(
            buf,
            len,
            PacketSource.FromServerSocket(QuicheRecvInfo(recvInfo)) {
                api.recvInfoFree(recvInfo)
                from.free()
            },
        )
        // A full or closed command channel frees buf, recvInfo and from through Refused.
        if (driver.commands.trySend(cmd).isFailure) cmd.release(QuicheCmd.ReleaseDoor.Refused)
    }

    /** Answers an Initial of a version quiche does not speak with a Version Negotiation packet. */
    private suspend fun negotiateVersion(parsed: ServerHeader, peer: SocketAddress) {
        val out = bufferFactory.allocate(NEGOTIATION_BYTES)
        val written = withNative(bufferFactory, parsed.scid) { scid ->
            withNative(bufferFactory, parsed.dcid) { dcid ->
                api.negotiateVersion(scid, parsed.scid.size, dcid, parsed.dcid.size, out.driverOwnedNativeAddress(), NEGOTIATION_BYTES)
            }
        }
        // A non-positive count means quiche wrote nothing, so nothing is sent; out is freed either
        // way.
        if (written > 0) {
            out.position(written)
            out.resetForRead()
            channel.send(out, peer)
        }
        out.freeNativeMemory()
    }

    /** The local address quiche is told for [peer], in [peer]'s family. */
    private fun localFor(peer: SocketAddress): NativeSockAddr = if (':' in peer.host) localV6 else localV4

    private fun SocketAddress.toNative(): NativeSockAddr =
        InetSocketAddress(InetAddress.getByName(host), port).toNativeSockAddr(bufferFactory)

    private fun ReadBuffer.nativeOrCopy(): PlatformBuffer =
        if (this is PlatformBuffer && nativeMemoryAccess != null) {
            this
        } else {
            BufferFactory.Default.nativeCopy(readByteArray(remaining()))
        }

    /** Closes every connection (CONNECTION_CLOSE, no error), stops the loop and releases the socket and config. */
    override suspend fun close() {
        // A second call returns at once.
        if (closed) return
        closed = true
        // Removes the entry only while it still maps to this server.
        serving.remove(channel, this)
        val drivers = registry.drivers()
        // All closes are queued first, then awaited one by one, each for at most
        // CLOSE_FLUSH_BOUND. A driver that refuses the command counts as done.
        drivers.map { driver ->
            CompletableDeferred<Unit>().also { done ->
                if (driver.commands.trySend(QuicheCmd.Close(QuicError.NoError, done)).isFailure) done.complete(Unit)
            }
        }.forEach { withTimeoutOrNull(CLOSE_FLUSH_BOUND) { it.await() } }
        // Each close has left the socket: only now may the drivers, and then the socket, go.
        drivers.forEach { it.stop(QuicCloseReason.Graceful) }
        drivers.forEach { it.join() }
        if (ownsChannel) channel.close()
        // The loop is joined only after the scope is cancelled, and the native memory goes only
        // after that, since the loop's parseHeader uses header.
        scope.cancel()
        // A caller's socket is left to its owner only once this server's read has stopped.
        loop?.join()
        api.configFree(config)
        localV4.free()
        localV6.free()
        header.freeNativeMemory()
    }

    companion object {
        /** The server serving each socket, so a client can ride a socket a server reads. */
        private val serving = ConcurrentHashMap<AddressedDatagramChannel, SharedQuicheServer>()

        fun servingOn(channel: AddressedDatagramChannel): SharedQuicheServer? = serving[channel]

        private const val INBOUND_CAPACITY = 256
        /**
         * The QUIC v1 maximum connection id length.
         */
        private const val MAX_CID_BYTES = 20
        private const val MAX_TOKEN_BYTES = 256
        /**
         * The quiche length slots are written as 8-byte size_t values.
         */
        private const val SIZE_T_BYTES = 8
        /**
         * Scratch layout: SCID bytes 8 to 27 with its length at 32, DCID bytes 40 to 59 with its
         * length at 64, token length at 72, token from 80. That makes 336 bytes in all.
         */
        private const val VERSION_AT = 0
        private const val TYPE_AT = 4
        private const val SCID_AT = 8
        private const val SCID_LEN_AT = 32
        private const val DCID_AT = 40
        private const val DCID_LEN_AT = 64
        private const val TOKEN_LEN_AT = 72
        private const val TOKEN_AT = 80
        private const val HEADER_SCRATCH_BYTES = TOKEN_AT + MAX_TOKEN_BYTES
        private const val NEGOTIATION_BYTES = 1350
        private val CLOSE_FLUSH_BOUND = 1.seconds
    }
}

/** The [count] source ids a [SourceIdSink] is handed, read from their `[length][20 bytes]` slots. */
internal fun PlatformBuffer.sourceIdKeys(count: Int): Set<ConnectionIdKey> =
    (0 until count).mapTo(HashSet()) { i ->
        val slot = i * RETIRED_SCID_SLOT_BYTES
        // Slot i starts at i * RETIRED_SCID_SLOT_BYTES: byte 0 is the id's length, and the id
        // follows from byte 1.
        ConnectionIdKey.of(bytesAt(slot + 1, littleEndianAt(slot, 1).toInt()))
    }

/** What the server reads of a datagram's header. */
internal class ServerHeader(
    val version: Int,
    val type: Int,
    val scid: ByteArray,
    val dcid: ByteArray,
)

/**
 * The server's connection table: which driver each source connection id routes to, and the
 * drivers whose routes are due for removal.
 */
internal class QuicheConnectionTable {
    private val routes = ConcurrentHashMap<ConnectionIdKey, QuicheDriver>()
    /**
     * Each driver's current id set, so its routes can be removed without scanning every route.
     */
    private val projections = ConcurrentHashMap<QuicheDriver, RouteProjection>()
    private val cleanup = ConcurrentLinkedQueue<QuicheDriver>()
    private val random = java.security.SecureRandom()

    fun lookup(key: ConnectionIdKey): QuicheDriver? = routes[key]

    /**
     * A datagram whose connection id is unknown: accept a connection if it is a QUIC v1 Initial and
     * [accept] creates one under a fresh source id.
     */
    fun acceptOrRefuse(header: ServerHeader, accept: (ByteArray) -> QuicheDriver?): AcceptOutcome {
        // Version is checked before type, so any long-header packet of another version gets
        // Version Negotiation, not only an Initial.
        if (header.type in LONG_HEADER_TYPES && header.version != QUIC_VERSION_1) {
            return AcceptOutcome.Refused(ServerDatagramDrop.VersionNegotiated(header.version))
        }
        if (header.type != PACKET_TYPE_INITIAL) return AcceptOutcome.Refused(ServerDatagramDrop.NotInitial)
        // The source id quiche is given for a new connection, LOCAL_CID_BYTES of SecureRandom.
        val scid = ByteArray(LOCAL_CID_BYTES).also(random::nextBytes)
        val driver = accept(scid) ?: return AcceptOutcome.Refused(ServerDatagramDrop.AcceptRefused)
        return AcceptOutcome.Accepted(driver, ConnectionIdKey.of(scid))
    }

    /** Routes [keys] to [driver]. */
    fun register(driver: QuicheDriver, keys: Set<ConnectionIdKey>) {
        projections[driver] = RouteProjection(driver, keys)
        keys.forEach { routes[it] = driver }
    }

    /** The router face of one driver: its source ids in `[length][20 bytes]` slots. */
    fun sinkFor(driver: () -> QuicheDriver): SourceIdSink = SourceIdSink { ids, count ->
        val keys = ids.sourceIdKeys(count)
        val owner = driver()
        // Ids missing from the new set are removed only while they still route to this owner;
        // remove(key, value) leaves another driver's mapping alone.
        projections.put(owner, RouteProjection(owner, keys))?.sourceIds?.minus(keys)?.forEach { routes.remove(it, owner) }
        keys.forEach { routes[it] = owner }
        ids.freeNativeMemory()
    }

    /** Marks [driver]'s routes for removal; the server loop drops them when woken. */
    fun enqueueCleanup(driver: QuicheDriver) {
        cleanup.add(driver)
    }

    /** Removes the routes of every driver queued by [enqueueCleanup]. */
    fun drainCleanup() {
        while (true) {
            val driver = cleanup.poll() ?: return
            // Like the sink, it removes only routes still pointing at this driver.
            projections.remove(driver)?.sourceIds?.forEach { routes.remove(it, driver) }
        }
    }

    /** Every connection that still has routes; a copy in one pass, since the loop may be dropping some. */
    fun drivers(): List<QuicheDriver> = projections.keys.toMutableList()

    private companion object {
        /** The `type` quiche_header_info reports for an Initial packet. */
        const val PACKET_TYPE_INITIAL = 1

        /** Initial, Retry, Handshake and 0-RTT: the packets that carry a version. */
        val LONG_HEADER_TYPES = 1..4
    }
}
