package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.nativeMemoryAccess
import com.elbevel.socket.quic.trace.TraceCapture
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Which end of a connection a driver runs, and how its datagrams travel. */
internal sealed interface DriverRole {
    /**
     * A client over [firstPath] to [peer] (`host:port` in [peerEndpoint]); [origin] says whether
     * more paths can be opened for a migration.
     */
    class Client(
        val peer: NativeSockAddr,
        val peerEndpoint: QuicEndpoint,
        val firstPath: NewPath,
        val origin: ClientPathOrigin,
        val routes: SourceIdSink? = null,
    ) : DriverRole

    /** One connection of a server: replies leave through [replies]; [routes] learns its source ids. */
    class Server(
        val replies: UdpChannel,
        val routes: SourceIdSink,
        val local: QuicLocalEndpoint,
        val peer: QuicEndpoint,
    ) : DriverRole
}

/**
 * The event loop of one `quiche_conn`: the only coroutine that touches [conn]. Callers talk to it
 * through [commands]; it feeds received packets in, services streams, path events and timers, and
 * flushes what quiche has to send after every event.
 */
internal class QuicheDriver(
    private val api: QuicheApi,
    private val conn: Long,
    private val role: DriverRole,
    private val quicOptions: QuicOptions,
    private val tuning: QuicheDriverTuning,
    private val bufferFactory: BufferFactory,
    private val firstFlight: FirstFlight = FirstFlight.Immediate,
    private val ticketOffered: Boolean = false,
) {
    /** The wake-ups the loop schedules besides commands, each due [after] from now. */
    sealed interface Wake {
        val after: Duration

        /** Time to send an ack-eliciting packet on a quiet connection. */
        data class KeepAlive(override val after: Duration) : Wake

        /** A migration's probe has had its budget and is given up. */
        data class ProbeAbandon(override val after: Duration) : Wake

        /** quiche's own timer (loss detection, idle, draining) is due. */
        data class QuicheTimeout(override val after: Duration) : Wake

        /** The silent-path verdict may change now. */
        data class SilenceVerdict(override val after: Duration) : Wake
    }

    /**
     * The channel is unlimited, so trySend fails only after shutdown has closed it.
     */
    val commands = Channel<QuicheCmd>(Channel.UNLIMITED)
    private val _state = MutableStateFlow<QuicConnectionState>(QuicConnectionState.Handshaking)
    val state: StateFlow<QuicConnectionState> = _state.asStateFlow()
    private val _pathLiveness = MutableStateFlow(PathLiveness(LivenessVerdict.Fresh, hasSilentPath = false))
    val pathLiveness: StateFlow<PathLiveness> = _pathLiveness.asStateFlow()
    /**
     * tryEmit never suspends. replay = 1 lets a late collector see the latest path state. A state
     * is dropped only when a slow collector leaves the 64 extra slots full.
     */
    private val pathStates = MutableSharedFlow<QuicPathState>(replay = 1, extraBufferCapacity = 64)

    /** Streams the peer opened, in order, for [DriverQuicConnection.acceptStream]. */
    val incoming = Channel<StreamSlot>(Channel.UNLIMITED)

    /** Signalled whenever a DATAGRAM is waiting to be received. */
    val datagramSignal = Channel<Unit>(Channel.CONFLATED)

    /** The largest DATAGRAM the connection can send now. */
    @Volatile
    var maxDatagramSize: MaxDatagramSize = MaxDatagramSize.NotNegotiated
        private set

    /** Whether the handshake resumed a session, known once established. */
    @Volatile
    var resumption: QuicResumptionOutcome = QuicResumptionOutcome.FullHandshake(QuicFullHandshakeReason.NoTicket)
        private set

    /** The session ticket the server issued (client side). */
    @Volatile
    var sessionTicket: QuicSessionTicketState = QuicSessionTicketState.NotIssued
        private set

    /** Whether stream data went out (client) or came in (server) as 0-RTT early data. */
    private var earlyData = false

    /** Where [QuicheApi.connSend] assembles each outgoing datagram. */
    val udpSendBuf: PlatformBuffer = bufferFactory.allocate(SendWindow.Full.bytes)
    private val sendInfo = api.sendInfoNew()
    private val scratch = bufferFactory.allocate(SCRATCH_BYTES)
    private val isServer = role is DriverRole.Server
    private val peerEndpoint = when (role) {
        is DriverRole.Client -> role.peerEndpoint
        is DriverRole.Server -> role.peer
    }
    private val clock = tuning.clock
    private val capture = tuning.captureFactory()

    private val slots = HashMap<Long, StreamSlot>()
    private val ignoredStreams = HashSet<Long>()
    private val limitBlocked = HashSet<StreamSlot>()
    /**
     * Stream ids carry their initiator in bit 0: client bidirectional ids are even and server ones
     * are odd.
     */
    private var nextLocalBidi = if (isServer) 1L else 0L
    private val paths = ArrayList<LivePath>()
    private var migration: MigrateAttempt? = null
    private var lastHeard = clock.now()
    private var lastSent = clock.now()
    private var unanswered = 0L

    /** Since when the peer owes an answer to something ack-eliciting sent after it was last heard. */
    private var owedSince: Duration? = null

    /** The destination connection id the active path uses, retired once the connection moves off it. */
    private var activeDcidSeq = 0L
    private var finished = false

    /** Close commands whose CONNECTION_CLOSE is queued; answered once [flushOutgoing] has sent it. */
    private val closesQueued = ArrayList<CompletableDeferred<Unit>>()
    @Volatile
    private var stopReason: QuicCloseReason? = null
    private var job: Job? = null
    private lateinit var receivers: CoroutineScope

    /** Identity and network at close, set when the connection closes. */
    @Volatile
    var attribution: QuicCloseAttribution = QuicCloseAttribution.Unattributed
        private set

    /** Which session this is, read once the handshake completes. */
    @Volatile
    var identity: QuicConnectionIdentity? = null
        private set

    /** Runs the loop in [scope] (on the tuning's context). */
    fun start(scope: CoroutineScope) {
        job = scope.launch(tuning.driverContext + CoroutineName(if (isServer) "quic-server/conn" else "quic-client/conn")) {
            run()
        }
    }

    /** How long [DriverQuicConnection.close] waits for the close to settle. */
    val closeLinger: QuicCloseLinger get() = quicOptions.closeLinger

    /** Waits until the loop has ended and released the connection. */
    suspend fun join() {
        job?.join()
    }

    /** Ends the loop now; a connection not yet closed is reported closed for [reason]. */
    fun stop(reason: QuicCloseReason) {
        // The first reason given wins; later stops only cancel.
        if (stopReason == null) stopReason = reason
        job?.cancel()
    }

    /** The exception every caller waiting on a closed connection gets. */
    fun closeException(): QuicCloseException {
        val reason = (state.value as? QuicConnectionState.Closed)?.reason ?: stopReason ?: QuicCloseReason.Unspecified
        return QuicCloseException(reason, "QUIC connection closed", attribution = attribution)
    }

    /** Answers [cmd] with the connection's close, since the loop no longer runs. */
    fun failCommand(cmd: QuicheCmd) {
        val closed = closeException()
        when (cmd) {
            is QuicheCmd.RecvPacket -> cmd.release(QuicheCmd.ReleaseDoor.Failed)
            is QuicheCmd.OpenStream -> cmd.result.completeExceptionally(closed)
            is QuicheCmd.StreamRecv -> cmd.result.completeExceptionally(closed)
            is QuicheCmd.StreamSend -> cmd.result.completeExceptionally(closed)
            is QuicheCmd.StreamShutdown -> cmd.result.completeExceptionally(closed)
            is QuicheCmd.DgramSend -> cmd.result.completeExceptionally(closed)
            is QuicheCmd.DgramRecv -> cmd.result.completeExceptionally(closed)
            is QuicheCmd.PeerCert -> cmd.result.completeExceptionally(closed)
            is QuicheCmd.Stats -> cmd.result.completeExceptionally(closed)
            is QuicheCmd.PeerTransportParamsRead -> cmd.result.completeExceptionally(closed)
            is QuicheCmd.SourceIdsRead -> cmd.result.completeExceptionally(closed)
            is QuicheCmd.Close -> cmd.result.complete(Unit)
            is QuicheCmd.Migrate -> cmd.result.complete(MigrationResult.Unmoved.Impossible.ConnectionClosed)
            is PathOpened -> {
                (cmd.outcome as? PathOpenOutcome.Opened)?.path?.let(::releasePath)
                cmd.migrate.result.complete(MigrationResult.Unmoved.Impossible.ConnectionClosed)
            }
        }
    }

    /** Sends [cmd] to the loop, or throws the close once the loop is gone. */
    suspend fun send(cmd: QuicheCmd) {
        if (commands.trySend(cmd).isFailure) {
            failCommand(cmd)
            throw closeException()
        }
    }

    /**
     * The loop: one command or one timer at a time, each followed by [afterEvent]. Path readers and
     * the trace's path-state collector are its children; whatever ends it, [shutdown] runs.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private suspend fun run() = coroutineScope {
        receivers = this
        try {
            (role as? DriverRole.Client)?.let { addPath(it.firstPath) }
            (capture as? TraceCapture.On)?.let { on ->
                on.qlog?.let { api.connSetQlogPath(conn, it.absolutePath, "quic connection", "peer $peerEndpoint") }
                on.trafficSecrets?.let { api.connSetKeylogPath(conn, it.absolutePath) }
                // Unconfined, so each state is recorded as it is set; outside this job, so stop() cannot
                // cancel it before the final Closed and its error are recorded. It ends with Closed.
                CoroutineScope(Dispatchers.Unconfined).launch {
                    state.transformWhile { emit(it); it !is QuicConnectionState.Closed }.collect(QuicheDriverStateCollector(on.recorder))
                }
                launch(Dispatchers.Unconfined) { pathStates.collect(QuicheDriverPathStateCollector(on.recorder)) }
            }
            val wroteEarly = holdFirstFlight()
            afterEvent()
            // quiche enters early data only as the held flight leaves: what was written went as 0-RTT if it did.
            if (wroteEarly && api.connIsInEarlyData(conn)) earlyData = true
            while (!finished) {
                val wake = nextWake()
                select<Unit> {
                    commands.onReceive { handle(it) }
                    if (wake != null) onTimeout(wake.after) { onWake(wake) }
                }
                afterEvent()
            }
        } finally {
            // NonCancellable lets shutdown's native frees run even when stop() cancelled the job.
            withContext(NonCancellable) { shutdown() }
            // Path readers and the path-state collector are children; they must be cancelled
            // before coroutineScope can return.
            coroutineContext.cancelChildren()
        }
    }

    /**
     * While the first flight is held for early data: run commands without flushing, until released.
     * Returns whether a stream write went in to leave with the flight.
     */
    private suspend fun holdFirstFlight(): Boolean {
        val held = firstFlight as? FirstFlight.HeldForEarlyData ?: return false
        val tick = Channel<Unit>(Channel.CONFLATED)
        // The ticker runs in receivers, so it dies with the loop. It is cancelled below once the
        // hold ends.
        val ticker = receivers.launch { delay(EARLY_DATA_HOLD); tick.send(Unit) }
        var wrote = false
        while (!held.released.isCompleted) {
            val cmd = select<QuicheCmd?> {
                held.released.onAwait { null }
                commands.onReceiveCatching { QuicheDriverHoldFirstFlightResult()(it) }
                tick.onReceive { QuicheDriverHoldFirstFlightCmd()(Unit) }
            } ?: break
            handle(cmd)
            // Early data is queued once a stream write went in: the flight can leave with it.
            if (cmd is QuicheCmd.StreamSend) {
                wrote = true
                held.released.complete(Unit)
            }
        }
        // The flight is released however the wait ended. Completing an already-completed deferred
        // is a no-op.
        held.released.complete(Unit)
        ticker.cancel()
        return wrote
    }

    /** Carries out one caller command on [conn]; what it queues leaves in the next [afterEvent]. */
    private suspend fun handle(cmd: QuicheCmd) {
        when (cmd) {
            is QuicheCmd.RecvPacket -> receivePacket(cmd)
            is QuicheCmd.OpenStream -> {
                val id = nextLocalBidi
                // Ids step by 4 because the low two bits give the initiator and direction. A
                // client opens 0, 4, 8; a server opens 1, 5, 9.
                nextLocalBidi += 4
                cmd.result.complete(StreamSlot(id).also { slots[id] = it })
            }
            is QuicheCmd.StreamRecv -> {
                val r = api.connStreamRecv(conn, cmd.streamId, cmd.buf.address, cmd.bufLen)
                // The borrow ends right after quiche used the address, before the caller is
                // answered.
                cmd.buf.endBorrow()
                cmd.result.complete(r)
            }
            is QuicheCmd.StreamSend -> {
                // A client counts its write as early data only if quiche is in early data at the
                // moment of the write.
                if (!isServer && api.connIsInEarlyData(conn)) earlyData = true
                val r = api.connStreamSend(conn, cmd.streamId, cmd.buf.address, cmd.bufLen, cmd.fin)
                cmd.buf.endBorrow()
                // A zero-byte write without fin queues nothing, so the peer owes no answer for it.
                if (r.result > 0 || cmd.fin) owe()
                // The slot is remembered so the next packet that arrives wakes its writer.
                if (r.result == QUICHE_ERR_STREAM_LIMIT) slots[cmd.streamId]?.let(limitBlocked::add)
                cmd.result.complete(r)
            }
            is QuicheCmd.StreamShutdown ->
                cmd.result.complete(api.connStreamShutdown(conn, cmd.streamId, cmd.direction, cmd.errorCode))
            is QuicheCmd.DgramSend -> {
                if (!isServer && api.connIsInEarlyData(conn)) earlyData = true
                val r = api.connDgramSend(conn, cmd.buf.address, cmd.bufLen)
                cmd.buf.endBorrow()
                if (r >= 0) owe()
                cmd.result.complete(r)
            }
            is QuicheCmd.DgramRecv -> {
                val r = api.connDgramRecv(conn, cmd.buf.address, cmd.bufLen)
                cmd.buf.endBorrow()
                cmd.result.complete(r)
            }
            is QuicheCmd.PeerCert -> {
                val n = api.connPeerCert(conn, cmd.buf.address, cmd.bufLen)
                cmd.buf.endBorrow()
                cmd.result.complete(n)
            }
            is QuicheCmd.Stats -> cmd.result.complete(QuicStatsSnapshot(api.connStats(conn), api.connPathStats(conn, 0)))
            is QuicheCmd.PeerTransportParamsRead ->
                cmd.result.complete(api.connPeerTransportParams(conn).takeIf { api.connIsEstablished(conn) })
            is QuicheCmd.SourceIdsRead -> cmd.result.complete(readSourceIds().second)
            is QuicheCmd.Close -> {
                api.connClose(conn, cmd.error.wireCloseError())
                closesQueued += cmd.result
            }
            is QuicheCmd.Migrate -> startMigration(cmd)
            is PathOpened -> pathOpened(cmd)
        }
    }

    /** Feeds one datagram to quiche under the `recv_info` of the path it came in on; hearing the peer resets liveness. */
    private fun receivePacket(cmd: QuicheCmd.RecvPacket) {
        val recvInfo = when (val source = cmd.source) {
            is PacketSource.FromServerSocket -> source.recvInfo.handle
            is PacketSource.FromPath -> paths.firstOrNull { it.key == source.key }?.recvInfo
        }
        if (recvInfo == null) {
            // The path was retired while the packet waited in the queue.
            cmd.release(QuicheCmd.ReleaseDoor.RetiredPath)
            return
        }
        // The buffer is released as soon as quiche has consumed it, even if connRecv failed.
        val n = api.connRecv(conn, cmd.buf.driverOwnedNativeAddress(), cmd.len, recvInfo)
        cmd.release(QuicheCmd.ReleaseDoor.Executed)
        if (n >= 0) {
            // A ticket arrives in a packet: keep it before anything read later can be handed out.
            if (!isServer && sessionTicket is QuicSessionTicketState.NotIssued && api.connIsEstablished(conn)) readSessionTicket()
            lastHeard = clock.now()
            unanswered = 0
            owedSince = null
            updateLiveness()
            // New credit may have come in: streams that hit the peer's stream limit try again.
            limitBlocked.forEach { it.writableSignal.trySend(Unit) }
            limitBlocked.clear()
        }
    }

    /** Handles the wake-up [nextWake] chose, when no command came first. */
    private fun onWake(wake: Wake) {
        when (wake) {
            is Wake.QuicheTimeout -> {
                api.connOnTimeout(conn)
                // Timeouts during the handshake are not counted as unanswered expiries.
                if (state.value is QuicConnectionState.Established) unanswered++
                updateLiveness()
            }
            is Wake.KeepAlive -> {
                api.connSendAckEliciting(conn)
                lastSent = clock.now()
                owe()
            }
            is Wake.ProbeAbandon -> migration?.let { attempt ->
                attempt.slot = PathSlot.Abandoned
                attempt.path?.let(::removePath)
                finishMigration(MigrationResult.Unmoved.Failed.PathNotValidated)
            }
            is Wake.SilenceVerdict -> updateLiveness()
        }
    }

    /** The earliest of the loop's timers, or null when none is armed. */
    private fun nextWake(): Wake? {
        val now = clock.now()
        val established = state.value is QuicConnectionState.Established
        return listOfNotNull(
            api.connTimeout(conn)?.let(QuicheDriverNextWakeQuicheTimeout()),
            quicOptions.keepAliveInterval
                ?.takeIf { established }
                ?.let { (lastSent + it - now).coerceAtLeast(Duration.ZERO) }
                ?.let(QuicheDriverNextWakeKeepAlive()),
            migration?.probeDeadline?.let { (it - now).coerceAtLeast(Duration.ZERO) }?.let(QuicheDriverNextWakeProbeAbandon()),
            silenceBoundary(now)?.let(QuicheDriverNextWakeSilenceVerdict()),
        ).minByOrNull { it.after }
    }

    /** Time until the silence threshold could next change its verdict, while the peer owes answers. */
    private fun silenceBoundary(now: Duration): Duration? {
        val owed = owedSince
        // No wake is needed when nothing is owed, or when the path is already judged silent. Only
        // hearing the peer can clear that verdict.
        if ((unanswered < 1 && owed == null) || pathLiveness.value.hasSilentPath) return null
        val silentFor = now - lastHeard
        // This is the time to the next whole ANSWER_TICK since the debt began. With a 1 s tick and
        // 2.5 s owed, two ticks have passed, and the next lands in 0.5 s.
        val nextTick = owed?.let { ANSWER_TICK * (owedTicks(now) + 1).toDouble() - (now - it) }
        return listOfNotNull(SILENT_PATH_THRESHOLD.silence - silentFor, SILENT_PATH_THRESHOLD.patience - silentFor, nextTick)
            .filter { it > Duration.ZERO }
            .minOrNull()
    }

    /**
     * Writes push quiche's timer back, so it may never expire while the application keeps sending
     * into a dead path: each [ANSWER_TICK] the peer leaves an owed answer out counts as an expiry too.
     */
    private fun owedTicks(now: Duration): Long = owedSince?.let { ((now - it) / ANSWER_TICK).toLong() } ?: 0L

    /** Notes that the peer owes an answer, from the first unanswered send on. */
    private fun owe() {
        if (owedSince == null) owedSince = clock.now()
    }

    /** Publishes the path's liveness: unanswered expiries, and whether the silence threshold is met. */
    private fun updateLiveness() {
        val now = clock.now()
        // The larger of quiche's expiries and the owed ticks is used, so either one alone can mark
        // the path.
        val expiries = maxOf(unanswered, owedTicks(now))
        _pathLiveness.value = PathLiveness(
            verdict = if (expiries == 0L) LivenessVerdict.Fresh else LivenessVerdict.Unanswered,
            hasSilentPath = SILENT_PATH_THRESHOLD.isMetBy(expiries, now - lastHeard),
        )
    }

    /**
     * Runs after every event: path events, stream wake-ups, the state, spare connection ids and
     * DATAGRAM room are brought up to date, then everything quiche has to send goes out.
     */
    private suspend fun afterEvent() {
        // Order matters here. Streams and path events come first so that flushOutgoing carries
        // their effects.
        drainPathEvents()
        serviceStreams()
        // A server in early data while still handshaking has taken 0-RTT; by the time it is
        // established the flag may have cleared.
        if (isServer && state.value is QuicConnectionState.Handshaking && api.connIsInEarlyData(conn)) earlyData = true
        // This call publishes Established before source ids and DATAGRAM room are read, since
        // those depend on it.
        updateState()
        if (state.value is QuicConnectionState.Established) {
            issueSourceIds()
            maxDatagramSize = datagramRoom()
            if (api.hasReadableDgram(conn)) datagramSignal.trySend(Unit)
        }
        flushOutgoing()
        answerCloses()
        // This second check catches a close caused by this flush, including the internal error
        // flushOutgoing raises.
        updateState()
    }

    /** Close commands are answered only here, once their CONNECTION_CLOSE has been flushed. */
    private fun answerCloses() {
        closesQueued.forEach { it.complete(Unit) }
        closesQueued.clear()
    }

    /** quiche reports the peer's room even where this end did not enable DATAGRAM frames: then there is none. */
    private fun datagramRoom(): MaxDatagramSize =
        if (quicOptions.datagrams) api.connDgramMaxWritableLen(conn) else MaxDatagramSize.NotNegotiated

    /** Keeps the first session ticket quiche holds for this connection. */
    private fun readSessionTicket() {
        val buffer = bufferFactory.allocate(MAX_SESSION_BYTES)
        val length = api.connSession(conn, buffer.driverOwnedNativeAddress(), MAX_SESSION_BYTES)
        if (length > 0) sessionTicket = QuicSessionTicketState.Issued(QuicSessionTicket(buffer.bytesAt(0, length)))
        // The ticket bytes are copied out before the buffer is freed.
        buffer.freeNativeMemory()
    }

    /**
     * A server knows it took early data (it was in early data during the handshake). A client asks
     * the library why early data was or was not used; where it cannot tell, the client that sent
     * early data claims [QuicEarlyDataOutcome.Unconfirmed].
     */
    private fun resumptionOutcome(): QuicResumptionOutcome =
        if (api.connIsResumed(conn)) {
            val early = when {
                !earlyData -> QuicEarlyDataOutcome.NotOffered
                // A server relies on its own earlyData flag. A client asks quiche for the TLS
                // reason.
                isServer || api.connEarlyDataReason(conn) == SSL_EARLY_DATA_ACCEPTED -> QuicEarlyDataOutcome.Accepted
                else -> QuicEarlyDataOutcome.Unconfirmed
            }
            QuicResumptionOutcome.Resumed(early)
        } else {
            // A ticket offered without resumption counts as rejected.
            QuicResumptionOutcome.FullHandshake(if (ticketOffered) QuicFullHandshakeReason.TicketRejected else QuicFullHandshakeReason.NoTicket)
        }

    /** Moves the published state to Established or Closed as quiche reports it. */
    private fun updateState() {
        // Identity, resumption and DATAGRAM room are set before Established is published, so state
        // readers find them filled in.
        if (state.value is QuicConnectionState.Handshaking && api.connIsEstablished(conn)) {
            identity = readIdentity()
            resumption = resumptionOutcome()
            maxDatagramSize = datagramRoom()
            _state.value = QuicConnectionState.Established
            val local = when (role) {
                is DriverRole.Client -> role.firstPath.localEndpoint
                is DriverRole.Server -> role.local
            }
            pathStates.tryEmit(QuicPathState(local, peerEndpoint, PathValidation.Complete, active = true))
        }
        // This runs after the Established check, so a connection that establishes and closes in
        // one event publishes both states.
        if (state.value !is QuicConnectionState.Closed && api.connIsClosed(conn)) closed(closeReason())
    }

    /** Why quiche closed: the peer's error first, then the idle timer, then our own error. */
    private fun closeReason(): QuicCloseReason {
        api.connPeerError(conn)?.let { return if (it == QuicError.NoError) QuicCloseReason.Graceful else QuicCloseReason.ByPeer(it) }
        if (api.connIsTimedOut(conn)) return QuicCloseReason.ByLocal(QuicError.IdleTimeout)
        api.connLocalError(conn)?.let { return if (it == QuicError.NoError) QuicCloseReason.Graceful else QuicCloseReason.ByLocal(it) }
        return QuicCloseReason.Unspecified
    }

    /** Publishes the close and wakes every waiter, so none is left hanging on a closed connection. */
    private fun closed(reason: QuicCloseReason) {
        val network = tuning.networkObservation.atClose(clock)
        val id = identity
        // A connection that closes during the handshake has no identity, so it stays unattributed.
        attribution = if (network != null && id != null) QuicCloseAttribution.Attributed(id, network) else QuicCloseAttribution.Unattributed
        _state.value = QuicConnectionState.Closed(reason)
        // Setting finished ends the loop after the current event.
        finished = true
        incoming.close()
        // Waiters wake and find the Closed state; no data is implied.
        datagramSignal.trySend(Unit)
        slots.values.forEach {
            it.dataSignal.trySend(Unit)
            it.writableSignal.trySend(Unit)
        }
        migration?.let { finishMigration(MigrationResult.Unmoved.Impossible.ConnectionClosed) }
    }

    /** The trace id and the wire source id quiche gives this connection. */
    private fun readIdentity(): QuicConnectionIdentity {
        val address = scratch.driverOwnedNativeAddress()
        val traceLen = api.connTraceId(conn, address, SCRATCH_BYTES)
        // A negative length from quiche becomes an empty id.
        val trace = String(scratch.bytesAt(0, traceLen.coerceAtLeast(0)), Charsets.US_ASCII)
        val wireLen = api.connSourceId(conn, address, SCRATCH_BYTES)
        return QuicConnectionIdentity(
            session = trace.takeIf { it.isNotEmpty() }?.let(::QuicSessionId),
            wire = scratch.bytesAt(0, wireLen.coerceAtLeast(0)).toHex(),
        )
    }

    /** Wakes the readers and writers of the streams quiche reports readable or writable. */
    private fun serviceStreams() {
        forEachStream(api.connReadable(conn)) { id ->
            (slots[id] ?: peerStream(id))?.dataSignal?.trySend(Unit)
        }
        forEachStream(api.connWritable(conn)) { id -> slots[id]?.writableSignal?.trySend(Unit) }
    }

    /** Runs [action] on each stream id of a quiche stream iterator, and frees the iterator. */
    private inline fun forEachStream(iter: Long, action: (Long) -> Unit) {
        // Zero is a null iterator and there is nothing to free.
        if (iter == 0L) return
        try {
            while (true) action((api.streamIterNext(iter) ?: break).id)
        } finally {
            api.streamIterFree(iter)
        }
    }

    /** The slot for a stream the peer just opened; its unidirectional streams are refused. */
    private fun peerStream(id: Long): StreamSlot? {
        val stream = QuicStreamId(id)
        // A stream this end initiated but has no slot for gets no slot here.
        if (stream.isServerInitiated == isServer) return null
        if (stream.isUnidirectional) {
            // add returns true only the first time, so each unidirectional stream is shut down
            // once.
            if (ignoredStreams.add(id)) api.connStreamShutdown(conn, id, QUICHE_SHUTDOWN_READ, 0)
            return null
        }
        return StreamSlot(id).also {
            slots[id] = it
            incoming.trySend(it)
        }
    }

    /** Gives the peer spare connection ids (which it needs to migrate) and tells the server's router. */
    private fun issueSourceIds() {
        var issued = false
        while (api.connScidsLeft(conn) > 0) {
            val id = tuning.random.nextBytes(LOCAL_CID_BYTES)
            val token = tuning.random.nextBytes(RESET_TOKEN_BYTES)
            // The scratch layout is the id at 0, then its reset token, then quiche's output slot
            // right after the token.
            scratch.position(0)
            scratch.writeBytes(id, 0, id.size)
            scratch.writeBytes(token, 0, token.size)
            scratch.position(0)
            val base = scratch.driverOwnedNativeAddress()
            val rc = api.connNewScid(conn, base, id.size, base + id.size, false, base + id.size + token.size)
            // Ids are issued until quiche has no room left or refuses one.
            if (rc < 0) break
            issued = true
        }
        val routes = when (role) {
            is DriverRole.Server -> role.routes
            is DriverRole.Client -> role.routes
        } ?: return
        // The router is told only when new ids were issued.
        if (issued) {
            val (buffer, ids) = readSourceIds()
            routes.replaceRoutes(buffer, ids.size)
        }
    }

    /** The connection's source ids, as the slot buffer quiche filled and as byte arrays. */
    private fun readSourceIds(): Pair<PlatformBuffer, List<ByteArray>> {
        val buffer = bufferFactory.allocate(MAX_SOURCE_IDS * RETIRED_SCID_SLOT_BYTES)
        val count = api.connReadSourceIds(conn, buffer.driverOwnedNativeAddress(), MAX_SOURCE_IDS)
        val ids = (0 until count.coerceAtLeast(0)).map { i ->
            val slot = i * RETIRED_SCID_SLOT_BYTES
            // Each slot holds one length byte, then the id bytes.
            buffer.bytesAt(slot + 1, buffer.littleEndianAt(slot, 1).toInt())
        }
        return buffer to ids
    }

    /**
     * Sends every datagram quiche has ready, each through the socket of the path quiche chose. One
     * that cannot leave within the tuning's bound ends the connection with an internal error.
     */
    private suspend fun flushOutgoing() {
        val out = udpSendBuf.driverOwnedNativeAddress()
        while (true) {
            // While a probe is out, datagrams are capped at the validation floor size.
            val window = if (migration?.slot is PathSlot.Probing) SendWindow.ValidationFloor else SendWindow.Full
            val written = api.connSend(conn, out, window.bytes, sendInfo)
            // A negative result means quiche has nothing more to send now.
            if (written < 0) return
            // A datagram for a path already let go has no socket to leave by.
            val (channel, target) = route() ?: continue
            val outcome = withTimeoutOrNull(tuning.sendStallBound) {
                QuicheDriverFlushOutgoingOutcome(channel, this@QuicheDriver, written, target)()
            } ?: SendOutcome.Stalled(tuning.sendStallBound)
            lastSent = clock.now()
            if (outcome !is SendOutcome.Sent) {
                // The loop keeps going, so the CONNECTION_CLOSE just queued is sent in a later
                // iteration.
                api.connClose(conn, QuicError.TransportError(QUIC_INTERNAL_ERROR, "datagram not sent: $outcome"))
            }
        }
    }

    /** The channel and target of the datagram in [udpSendBuf]; null when its path is gone. */
    private fun route(): Pair<UdpChannel, SendTarget>? =
        when (role) {
            is DriverRole.Server -> role.replies to
                SendTarget.ServerReply(api.decodePathKey(api.sendInfoToAddr(sendInfo)), ReplySource.ServerSocket)
            is DriverRole.Client -> {
                val from = api.decodePathKey(api.sendInfoFromAddr(sendInfo))
                // A rehomed path's final probe leaves by the socket of the path it was rehomed to.
                paths.firstOrNull { it.key == from }?.let { (it.rehomedTo ?: it.path.channel) to SendTarget.ConnectedPeer }
            }
        }

    /** Reads every path event quiche has queued. */
    private fun drainPathEvents() {
        val base = scratch.driverOwnedNativeAddress()
        val localOut = base
        // Layout: local address at 0, peer at 128, their lengths at 256 and 264. That is 272
        // bytes, within SCRATCH_BYTES.
        val peerOut = base + SOCKADDR_STORAGE_BYTES
        val lens = base + 2 * SOCKADDR_STORAGE_BYTES
        while (true) {
            val type = api.connPathEventNext(conn, localOut, lens, peerOut, lens + 8) ?: break
            onPathEvent(type, api.decodePathKey(localOut), api.decodePathKey(peerOut))
        }
    }

    /** Traces a path event, and moves a migration (or a path left behind) on when it is about that path. */
    private fun onPathEvent(type: QuichePathEventType, local: PathKey, peer: PathKey) {
        val validation = when (type) {
            QuichePathEventType.Validated, QuichePathEventType.PeerMigrated -> PathValidation.Complete
            QuichePathEventType.FailedValidation, QuichePathEventType.Closed -> PathValidation.Abandoned
            QuichePathEventType.New, QuichePathEventType.ReusedSourceConnectionId -> PathValidation.Expanding
        }
        pathStates.tryEmit(
            QuicPathState(local.toEndpoint().let { QuicLocalEndpoint(it.host, it.port) }, peer.toEndpoint(), validation, type == QuichePathEventType.PeerMigrated),
        )
        // An old path settles on any non-expanding event and is retired. Its events never touch
        // the migration.
        paths.firstOrNull { it.key == local && it.rehomedTo != null }?.let { old ->
            if (validation != PathValidation.Expanding) retire(old)
            return
        }
        val attempt = migration ?: return
        // Events on any path other than the one being probed are traced only.
        if (attempt.path?.key != local) return
        when (type) {
            QuichePathEventType.Validated -> switchTo(attempt)
            QuichePathEventType.FailedValidation -> {
                attempt.slot = PathSlot.Abandoned
                attempt.path?.let(::removePath)
                finishMigration(MigrationResult.Unmoved.Failed.PathNotValidated)
            }
            else -> {}
        }
    }

    /**
     * Starts a migration, or answers at once why it cannot happen. The new socket opens off the loop,
     * which learns the outcome from a [PathOpened] command.
     */
    private fun startMigration(cmd: QuicheCmd.Migrate) {
        val client = role as? DriverRole.Client
        // Refusals that can never succeed are checked before ones that may succeed later, such as
        // a handshake not yet confirmed or another attempt already running.
        val refusal = when {
            client == null -> MigrationResult.Unmoved.Impossible.ServerConnection
            state.value is QuicConnectionState.Closed -> MigrationResult.Unmoved.Impossible.ConnectionClosed
            quicOptions.migration == MigrationPolicy.Forbidden -> MigrationResult.Unmoved.Impossible.PolicyForbids
            client.origin !is ClientPathOrigin.Owned -> MigrationResult.Unmoved.Impossible.BackendCannotMigrate
            state.value !is QuicConnectionState.Established -> MigrationResult.Unmoved.Failed.HandshakeNotConfirmed
            api.connPeerTransportParams(conn).migration == PeerMigrationPermission.Forbidden ->
                MigrationResult.Unmoved.Impossible.PeerForbids
            migration != null -> MigrationResult.Unmoved.Failed.AlreadyInProgress
            api.connAvailableDcids(conn) < 1 -> MigrationResult.Unmoved.Failed.NoSpareConnectionId
            else -> null
        }
        if (refusal != null) {
            cmd.result.complete(refusal)
            return
        }
        // client is non-null with an Owned origin here; otherwise a refusal would already have
        // returned.
        val factory = ((client as DriverRole.Client).origin as ClientPathOrigin.Owned).factory
        val (host, port) = when (val target = cmd.target) {
            is MigrationTarget.LocalEndpoint -> target.host to target.port
            is MigrationTarget.LocalAddress -> target.host to 0
            // Port 0 lets the system pick. The wildcard matches the peer's address family.
            MigrationTarget.FreshLocalEndpoint -> wildcardFor(client.peerEndpoint.host) to 0
        }
        val attempt = MigrateAttempt(cmd, PATH_OPEN_BUDGET)
        migration = attempt
        // The socket opens off the loop. Its outcome comes back as a command, so only the loop
        // touches conn. If the loop is gone, failCommand releases an opened path.
        receivers.launch {
            val outcome = try {
                // NO_PATH marks a factory that returned null, keeping it apart from the null of a
                // timeout.
                val opened = withTimeoutOrNull(attempt.openBudget) { QuicheDriverHandleMigrateOpened(factory, host, port)() ?: NO_PATH }
                when (opened) {
                    null -> PathOpenOutcome.TimedOut(attempt.openBudget)
                    is NewPath -> PathOpenOutcome.Opened(opened)
                    else -> PathOpenOutcome.Failed(IllegalStateException("the path factory cannot open paths"))
                }
            } catch (e: Exception) {
                PathOpenOutcome.Failed(e)
            }
            val posted = PathOpened(cmd, attempt, outcome)
            if (commands.trySend(posted).isFailure) failCommand(posted)
        }
    }

    /** The new socket of a migration is open (or not): probe the path it makes. */
    private fun pathOpened(cmd: PathOpened) {
        val attempt = cmd.attempt
        // A stale outcome, whose attempt was finished or replaced, only has its socket released.
        if (migration !== attempt) {
            (cmd.outcome as? PathOpenOutcome.Opened)?.path?.let(::releasePath)
            return
        }
        when (val outcome = cmd.outcome) {
            is PathOpenOutcome.TimedOut -> finishMigration(MigrationResult.Unmoved.Failed.LocalPathOpenTimedOut(outcome.budget))
            is PathOpenOutcome.Failed -> finishMigration(MigrationResult.Unmoved.Failed.LocalPathUnavailable(outcome.cause))
            is PathOpenOutcome.Opened -> {
                val peer = (role as DriverRole.Client).peer
                val live = addPath(outcome.path)
                val probe = api.connProbePath(conn, outcome.path.localSockAddrAddress, outcome.path.localSockAddrLen, peer.address, peer.length)
                when (probe) {
                    is ProbeOutcome.Probing -> {
                        attempt.path = live
                        attempt.slot = PathSlot.Probing(probe.dcidSeq)
                        // The deadline arms the ProbeAbandon wake.
                        attempt.probeDeadline = clock.now() + PROBE_BUDGET
                    }
                    is ProbeOutcome.Rejected -> {
                        removePath(live)
                        finishMigration(MigrationResult.Unmoved.Failed.ProbeRejected(probe.code))
                    }
                }
            }
        }
    }

    /** The probed path validated: make it the active one and retire the others. */
    private fun switchTo(attempt: MigrateAttempt) {
        val live = attempt.path ?: return
        val peer = (role as DriverRole.Client).peer
        attempt.slot = PathSlot.Validated((attempt.slot as PathSlot.Linked).dcidSeq)
        attempt.probeDeadline = null
        when (val switched = api.connMigrate(conn, live.path.localSockAddrAddress, live.path.localSockAddrLen, peer.address, peer.length)) {
            is MigrateOutcome.Migrated -> {
                attempt.slot = PathSlot.Active(switched.dcidSeq)
                // Every path other than the new one is rehomed, including any still settling from
                // an earlier move.
                paths.filter { it !== live }.forEach { old -> rehome(old, live) }
                activeDcidSeq = switched.dcidSeq
                pathStates.tryEmit(QuicPathState(live.path.localEndpoint, peerEndpoint, PathValidation.Complete, active = true))
                finishMigration(MigrationResult.Succeeded(live.path.localEndpoint))
            }
            is MigrateOutcome.Rejected -> {
                removePath(live)
                finishMigration(MigrationResult.Unmoved.Failed.SwitchRejected(switched.code))
            }
        }
    }

    /**
     * quiche leaves the packets still unacked on a path it moved off in flight, never lost, so data
     * sent into a dead path would stall. The old path is probed once more through [live]'s socket:
     * the peer's ack of that probe declares them lost, and their data goes out again on [live]. Once
     * the probe settles, the old path goes and its connection id is retired, so the peer issues a
     * fresh one for the next move.
     */
    private fun rehome(old: LivePath, live: LivePath) {
        // Only the first rehome records the id. A path rehomed again keeps the id it had while
        // active.
        if (old.rehomedTo == null) old.dcidSeq = activeDcidSeq
        old.rehomedTo = live.path.channel
        val peer = (role as DriverRole.Client).peer
        val probe = api.connProbePath(conn, old.path.localSockAddrAddress, old.path.localSockAddrLen, peer.address, peer.length)
        if (probe is ProbeOutcome.Rejected) retire(old)
    }

    /** Lets go of a path left behind, and gives its connection id back to the peer. */
    private fun retire(old: LivePath) {
        removePath(old)
        // The path is removed before its id is retired.
        api.connRetireDcid(conn, old.dcidSeq)
    }

    /** Answers the migrate request in progress, leaving room for the next. */
    private fun finishMigration(result: MigrationResult) {
        migration?.request?.result?.complete(result)
        migration = null
    }

    /** Starts using [path]: quiche learns packets on it through a `recv_info` of its own. */
    private fun addPath(path: NewPath): LivePath {
        val peer = (role as DriverRole.Client).peer
        val live = LivePath(
            path = path,
            key = api.decodePathKey(path.localSockAddrAddress),
            recvInfo = api.recvInfoNew(peer.address, peer.length, path.localSockAddrAddress, path.localSockAddrLen),
        )
        paths += live
        live.receiver = receivers.launch(CoroutineName("quic-client/path-receive")) {
            while (true) {
                val buf = path.channel.receive(bufferFactory) ?: break
                val cmd = QuicheCmd.RecvPacket(buf, buf.remaining(), PacketSource.FromPath(live.key))
                if (commands.trySend(cmd).isFailure) {
                    cmd.release(QuicheCmd.ReleaseDoor.Failed)
                    break
                }
            }
        }
        return live
    }

    /** Stops reading [live], frees its `recv_info` and lets its socket go. */
    private fun removePath(live: LivePath) {
        paths.remove(live)
        live.receiver?.cancel()
        api.recvInfoFree(live.recvInfo)
        releasePath(live.path)
    }

    /** Closes the socket of [path] and frees its native address. */
    private fun releasePath(path: NewPath) {
        path.channel.close()
        path.release()
    }

    /** Ends the connection for good: reports it closed, fails every command left, frees quiche's memory. */
    private fun shutdown() {
        // Closed is published first, so commands failed below get the right reason.
        if (state.value !is QuicConnectionState.Closed) closed(stopReason ?: QuicCloseReason.Unspecified)
        answerCloses()
        // Closing first makes send() fail from now on. Draining then answers every command already
        // queued.
        commands.close()
        val failure = QuicheDriverCommandFailure(this)
        while (true) failure(commands.tryReceive().getOrNull() ?: break)
        paths.toList().forEach(::removePath)
        (role as? DriverRole.Client)?.peer?.free()
        // The paths' recv_info are freed before the connection itself.
        api.connFree(conn)
        api.sendInfoFree(sendInfo)
        udpSendBuf.freeNativeMemory()
        scratch.freeNativeMemory()
    }

    private companion object {
        /** Room for two `sockaddr_storage` and their lengths, or an id and its reset token. */
        const val SCRATCH_BYTES = 512
        const val SOCKADDR_STORAGE_BYTES = 128
        const val RESET_TOKEN_BYTES = 16
        const val MAX_SOURCE_IDS = 8
        const val MAX_SESSION_BYTES = 4096
        val PATH_OPEN_BUDGET = 5.seconds
        val PROBE_BUDGET = 3.seconds
        val EARLY_DATA_HOLD = 50.milliseconds

        /** BoringSSL's `ssl_early_data_accepted` reason. */
        const val SSL_EARLY_DATA_ACCEPTED = 2

        /** The silence floor split into the threshold's expiries: how often an owed answer counts as one. */
        val ANSWER_TICK = SILENT_PATH_MINIMUM_SILENCE / SILENT_PATH_EXPIRY_THRESHOLD.toInt()
        /**
         * A sentinel distinct from null; see its use in startMigration.
         */
        val NO_PATH = Any()
    }
}

/** One client path in use: its socket, its local key and the `recv_info` quiche reads it with. */
internal class LivePath(
    val path: NewPath,
    val key: PathKey,
    val recvInfo: Long,
) {
    var receiver: Job? = null

    /** Once the connection moved off this path: the id it used, and the socket its last probe leaves by. */
    var dcidSeq = 0L
    var rehomedTo: UdpChannel? = null
}

/** One migrate attempt: the [request] it answers, the [openBudget] of its new socket, and how far it got. */
internal class MigrateAttempt(
    val request: QuicheCmd.Migrate,
    val openBudget: Duration,
) {
    var slot: PathSlot = PathSlot.Abandoned
    var path: LivePath? = null
    var probeDeadline: Duration? = null
}

/** The wildcard address of [host]'s family, to bind a socket that talks to it. */
internal fun wildcardFor(host: String): String = if (':' in host) "::" else "0.0.0.0"

/** The address a [PathKey] names, as a literal host and port. */
internal fun PathKey.toEndpoint(): QuicEndpoint {
    val bytes = when (family) {
        // IPv4 sits in the low 32 bits of lo. IPv6 is hi then lo, big-endian.
        4 -> ByteBuffer.allocate(4).putInt(lo.toInt()).array()
        6 -> ByteBuffer.allocate(16).putLong(hi).putLong(lo).array()
        else -> return QuicEndpoint("", port)
    }
    return QuicEndpoint(InetAddress.getByAddress(bytes).hostAddress, port)
}

/**
 * Native address of a driver-owned buffer; fails loudly when the buffer has no native memory.
 */
internal fun PlatformBuffer.driverOwnedNativeAddress(): Long =
    nativeMemoryAccess
        ?.nativeAddress
        ?: error(
            "driver-owned ${this::class.simpleName} has no native memory: the connection's " +
                "BufferFactory passed requireNativeMemory() at setup and then allocated a heap " +
                "buffer — a factory that lies to the probe",
        )
