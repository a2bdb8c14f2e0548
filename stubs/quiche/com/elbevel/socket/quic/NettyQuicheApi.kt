// STAND-IN: a replacement for a native quiche binding that cannot be had otherwise (no libquiche
// package exists for this machine and quiche cannot be built here). Each QuicheApi member hands
// its call on to quiche's own C function of that name inside netty's libnetty_quiche42
// (io.netty:netty-codec-native-quic 4.2.21.Final, quiche 0.30.0), called through JNA at the
// address QuicheNativeLibrary found; connStats/connPathStats go to netty's array-returning JNI
// (NettyQuicheArrays); the recv/send-info and sockaddr members are plain native memory. The
// virtual-clock members keep QuicheApi's empty defaults (quiche has no such call). Only Linux
// x86_64 and aarch64 (LP64, little-endian) are handled.
package com.elbevel.socket.quic

import com.sun.jna.Function
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds

/**
 * The process-wide [QuicheApi] over the quiche inside netty's native QUIC library, loaded on first
 * use. Throws [IllegalStateException] naming what is missing (the netty native jar for this
 * arch, the library's `.symtab`, a quiche symbol) when it cannot be loaded.
 */
internal fun loadQuicheApi(): QuicheApi = NettyQuicheApi.shared

/** quiche's `QUICHE_ERR_BUFFER_TOO_SHORT`. */
private const val ERR_BUFFER_TOO_SHORT = -2

/** quiche's `QUICHE_ERR_STREAM_STOPPED` and `QUICHE_ERR_STREAM_RESET`. */
private const val ERR_STREAM_STOPPED = -15
private const val ERR_STREAM_RESET = -16

/** Longest connection id (`QUICHE_MAX_CONN_ID_LEN`); a slot is one length byte plus this many bytes. */
private const val MAX_CONN_ID_LEN = RETIRED_SCID_SLOT_BYTES - 1

/*
 * Native struct layouts (Linux LP64, identical on x86_64 and aarch64), from quiche.h:
 *   quiche_recv_info { sockaddr *from @0; socklen_t from_len @8; sockaddr *to @16; socklen_t to_len @24 }  size 32
 *   quiche_send_info { sockaddr_storage from @0; socklen_t from_len @128;
 *                      sockaddr_storage to @136; socklen_t to_len @264; timespec at @272 }             size 288
 *   sockaddr_in  { u16 family (host order) @0; u16 port (big-endian) @2; u8 addr[4] @4 }                size 16
 *   sockaddr_in6 { u16 family @0; u16 port (big-endian) @2; u32 flowinfo @4; u8 addr[16] @8; u32 scope @24 } size 28
 */
private const val RECV_INFO_SIZE = 32L
private const val SEND_INFO_SIZE = 288L
private const val SEND_INFO_FROM_LEN = 128L
private const val SEND_INFO_TO = 136L
private const val SEND_INFO_TO_LEN = 264L
private const val SOCKADDR_STORAGE = 128L
private const val AF_INET = 2
private const val AF_INET6 = 10

/*
 * Per-thread scratch for out-parameters (8-byte aligned, reused by every call on the thread; no
 * call here re-enters another while it holds scratch values):
 *   @0 u64 (stream error code, sequence number, stream id)   @8 bool (fin, is_app)
 *   @16 const uint8_t* out pointer                           @24 size_t out length
 *   @32/@36 socklen_t local/peer lengths                     @40/@44 socklen_t old local/peer lengths
 *   @64, @192, @320, @448 four sockaddr_storage (local, peer, old local, old peer)
 *   @64 also, in connPeerTransportParams only, a quiche_transport_params (104 bytes, 128 zeroed)
 */
private const val S_U64 = 0L
private const val S_BOOL = 8L
private const val S_PTR = 16L
private const val S_LEN = 24L
private const val S_LOCAL_LEN = 32L
private const val S_PEER_LEN = 36L
private const val S_OLD_LOCAL_LEN = 40L
private const val S_OLD_PEER_LEN = 44L
private const val S_LOCAL = 64L
private const val S_PEER = S_LOCAL + SOCKADDR_STORAGE
private const val S_OLD_LOCAL = S_PEER + SOCKADDR_STORAGE
private const val S_OLD_PEER = S_OLD_LOCAL + SOCKADDR_STORAGE
private const val SCRATCH_SIZE = S_OLD_PEER + SOCKADDR_STORAGE
private const val S_TP = S_LOCAL
private const val TP_SIZE = 128L

/**
 * [QuicheApi] over quiche's C API. Arguments keep their C types: pointers and `size_t` go as
 * Long, `int`/`socklen_t`/enums as Int, C `bool` as Int 0/1 (JNA would pass a Boolean as -1);
 * a C `bool` result is the low byte of the returned register.
 */
internal class NettyQuicheApi private constructor(
    private val lib: QuicheNativeLibrary,
    private val netty: NettyQuicheArrays,
) : QuicheApi {
    private val scratch = ThreadLocal.withInitial { Memory(SCRATCH_SIZE) }

    /**
     * Retired source ids that `quiche_conn_retired_scid_iter` already took out of quiche but that
     * did not fit the caller's buffer, per connection, handed out first by the next drain.
     */
    private val retiredLeftovers = ConcurrentHashMap<Long, ArrayDeque<ByteArray>>()

    // Every function is resolved now, so a missing one fails loadQuicheApi() with its name.
    private fun fn(name: String): Function = lib.function(name)

    private val configNew = fn("quiche_config_new")
    private val configFree = fn("quiche_config_free")
    private val configSetApplicationProtos = fn("quiche_config_set_application_protos")
    private val configSetMaxIdleTimeout = fn("quiche_config_set_max_idle_timeout")
    private val configSetMaxRecvUdpPayloadSize = fn("quiche_config_set_max_recv_udp_payload_size")
    private val configSetMaxSendUdpPayloadSize = fn("quiche_config_set_max_send_udp_payload_size")
    private val configSetInitialMaxData = fn("quiche_config_set_initial_max_data")
    private val configSetInitialMaxStreamDataBidiLocal = fn("quiche_config_set_initial_max_stream_data_bidi_local")
    private val configSetInitialMaxStreamDataBidiRemote = fn("quiche_config_set_initial_max_stream_data_bidi_remote")
    private val configSetInitialMaxStreamDataUni = fn("quiche_config_set_initial_max_stream_data_uni")
    private val configSetInitialMaxStreamsBidi = fn("quiche_config_set_initial_max_streams_bidi")
    private val configSetInitialMaxStreamsUni = fn("quiche_config_set_initial_max_streams_uni")
    private val configSetDisableActiveMigration = fn("quiche_config_set_disable_active_migration")
    private val configSetActiveConnectionIdLimit = fn("quiche_config_set_active_connection_id_limit")
    private val configVerifyPeer = fn("quiche_config_verify_peer")
    private val configEnablePacing = fn("quiche_config_enable_pacing")
    private val configSetMaxPacingRate = fn("quiche_config_set_max_pacing_rate")
    private val configSetCcAlgorithm = fn("quiche_config_set_cc_algorithm")
    private val configEnableHystart = fn("quiche_config_enable_hystart")
    private val configSetInitialCongestionWindowPackets = fn("quiche_config_set_initial_congestion_window_packets")
    private val configSetMaxConnectionWindow = fn("quiche_config_set_max_connection_window")
    private val configSetMaxStreamWindow = fn("quiche_config_set_max_stream_window")
    private val configDiscoverPmtu = fn("quiche_config_discover_pmtu")
    private val configEnableEarlyData = fn("quiche_config_enable_early_data")
    private val configSetTicketKey = fn("quiche_config_set_ticket_key")
    private val configGrease = fn("quiche_config_grease")
    private val configEnableDgram = fn("quiche_config_enable_dgram")
    private val configLogKeys = fn("quiche_config_log_keys")
    private val configLoadCertChain = fn("quiche_config_load_cert_chain_from_pem_file")
    private val configLoadPrivKey = fn("quiche_config_load_priv_key_from_pem_file")
    private val configLoadVerifyLocations = fn("quiche_config_load_verify_locations_from_file")
    private val connectFn = fn("quiche_connect")
    private val acceptFn = fn("quiche_accept")
    private val headerInfoFn = fn("quiche_header_info")
    private val negotiateVersionFn = fn("quiche_negotiate_version")
    private val connFreeFn = fn("quiche_conn_free")
    private val connRecvFn = fn("quiche_conn_recv")
    private val connSendFn = fn("quiche_conn_send")
    private val connStreamRecvFn = fn("quiche_conn_stream_recv")
    private val connStreamSendFn = fn("quiche_conn_stream_send")
    private val connStreamShutdownFn = fn("quiche_conn_stream_shutdown")
    private val connDgramSendFn = fn("quiche_conn_dgram_send")
    private val connDgramRecvFn = fn("quiche_conn_dgram_recv")
    private val connDgramRecvQueueLen = fn("quiche_conn_dgram_recv_queue_len")
    private val connDgramMaxWritableLenFn = fn("quiche_conn_dgram_max_writable_len")
    private val connIsEstablishedFn = fn("quiche_conn_is_established")
    private val connIsClosedFn = fn("quiche_conn_is_closed")
    private val connIsTimedOutFn = fn("quiche_conn_is_timed_out")
    private val connSetSessionFn = fn("quiche_conn_set_session")
    private val connSessionFn = fn("quiche_conn_session")
    private val connIsResumedFn = fn("quiche_conn_is_resumed")
    private val connIsInEarlyDataFn = fn("quiche_conn_is_in_early_data")
    private val connTimeoutAsNanos = fn("quiche_conn_timeout_as_nanos")
    private val connOnTimeoutFn = fn("quiche_conn_on_timeout")
    private val connSendAckElicitingFn = fn("quiche_conn_send_ack_eliciting")
    private val connCloseFn = fn("quiche_conn_close")
    private val connPeerCertFn = fn("quiche_conn_peer_cert")
    private val connApplicationProtoFn = fn("quiche_conn_application_proto")
    private val connTraceIdFn = fn("quiche_conn_trace_id")
    private val connSourceIdFn = fn("quiche_conn_source_id")
    private val connPeerErrorFn = fn("quiche_conn_peer_error")
    private val connLocalErrorFn = fn("quiche_conn_local_error")
    private val connPeerTransportParamsFn = fn("quiche_conn_peer_transport_params")
    private val connSetQlogPathFn = fn("quiche_conn_set_qlog_path")
    private val connSetKeylogPathFn = fn("quiche_conn_set_keylog_path")
    private val connProbePathFn = fn("quiche_conn_probe_path")
    private val connNewScidFn = fn("quiche_conn_new_scid")
    private val connMigrateFn = fn("quiche_conn_migrate")
    private val connMigrateSourceFn = fn("quiche_conn_migrate_source")
    private val connAvailableDcidsFn = fn("quiche_conn_available_dcids")
    private val connRetireDcidFn = fn("quiche_conn_retire_dcid")
    private val connScidsLeftFn = fn("quiche_conn_scids_left")
    private val connRetiredScidsFn = fn("quiche_conn_retired_scids")
    private val connRetiredScidIter = fn("quiche_conn_retired_scid_iter")
    private val connActiveScidsFn = fn("quiche_conn_active_scids")
    private val connSourceIdsFn = fn("quiche_conn_source_ids")
    private val connectionIdIterNext = fn("quiche_connection_id_iter_next")
    private val connectionIdIterFree = fn("quiche_connection_id_iter_free")
    private val connPathEventNextFn = fn("quiche_conn_path_event_next")
    private val pathEventType = fn("quiche_path_event_type")
    private val pathEventFree = fn("quiche_path_event_free")
    private val pathEventNew = fn("quiche_path_event_new")
    private val pathEventValidated = fn("quiche_path_event_validated")
    private val pathEventFailedValidation = fn("quiche_path_event_failed_validation")
    private val pathEventClosed = fn("quiche_path_event_closed")
    private val pathEventReusedScid = fn("quiche_path_event_reused_source_connection_id")
    private val pathEventPeerMigrated = fn("quiche_path_event_peer_migrated")
    private val connReadableFn = fn("quiche_conn_readable")
    private val connWritableFn = fn("quiche_conn_writable")
    private val streamIterNextFn = fn("quiche_stream_iter_next")
    private val streamIterFreeFn = fn("quiche_stream_iter_free")

    // ---- config ----

    override fun configNew(version: Int): Long = configNew.l(version)

    override fun configFree(config: Long) = configFree.v(config)

    override fun configSetApplicationProtos(
        config: Long,
        protoBytes: Long,
        protoLen: Int,
    ): Int = configSetApplicationProtos.i(config, protoBytes, protoLen.toLong())

    override fun configSetMaxIdleTimeout(
        config: Long,
        ms: Long,
    ) = configSetMaxIdleTimeout.v(config, ms)

    override fun configSetMaxRecvUdpPayloadSize(
        config: Long,
        size: Long,
    ) = configSetMaxRecvUdpPayloadSize.v(config, size)

    override fun configSetMaxSendUdpPayloadSize(
        config: Long,
        size: Long,
    ) = configSetMaxSendUdpPayloadSize.v(config, size)

    override fun configSetInitialMaxData(
        config: Long,
        v: Long,
    ) = configSetInitialMaxData.v(config, v)

    override fun configSetInitialMaxStreamDataBidiLocal(
        config: Long,
        v: Long,
    ) = configSetInitialMaxStreamDataBidiLocal.v(config, v)

    override fun configSetInitialMaxStreamDataBidiRemote(
        config: Long,
        v: Long,
    ) = configSetInitialMaxStreamDataBidiRemote.v(config, v)

    override fun configSetInitialMaxStreamDataUni(
        config: Long,
        v: Long,
    ) = configSetInitialMaxStreamDataUni.v(config, v)

    override fun configSetInitialMaxStreamsBidi(
        config: Long,
        v: Long,
    ) = configSetInitialMaxStreamsBidi.v(config, v)

    override fun configSetInitialMaxStreamsUni(
        config: Long,
        v: Long,
    ) = configSetInitialMaxStreamsUni.v(config, v)

    override fun configSetDisableActiveMigration(
        config: Long,
        v: Boolean,
    ) = configSetDisableActiveMigration.v(config, v.c)

    override fun configSetActiveConnectionIdLimit(
        config: Long,
        v: Long,
    ) = configSetActiveConnectionIdLimit.v(config, v)

    override fun configVerifyPeer(
        config: Long,
        v: Boolean,
    ) = configVerifyPeer.v(config, v.c)

    override fun configEnablePacing(
        config: Long,
        v: Boolean,
    ) = configEnablePacing.v(config, v.c)

    override fun configSetMaxPacingRate(
        config: Long,
        rateBytesPerSec: Long,
    ) = configSetMaxPacingRate.v(config, rateBytesPerSec)

    override fun configSetCcAlgorithm(
        config: Long,
        algo: Int,
    ) = configSetCcAlgorithm.v(config, algo)

    override fun configEnableHystart(
        config: Long,
        v: Boolean,
    ) = configEnableHystart.v(config, v.c)

    override fun configSetInitialCongestionWindowPackets(
        config: Long,
        packets: Long,
    ) = configSetInitialCongestionWindowPackets.v(config, packets)

    override fun configSetMaxConnectionWindow(
        config: Long,
        bytes: Long,
    ) = configSetMaxConnectionWindow.v(config, bytes)

    override fun configSetMaxStreamWindow(
        config: Long,
        bytes: Long,
    ) = configSetMaxStreamWindow.v(config, bytes)

    override fun configDiscoverPmtu(
        config: Long,
        v: Boolean,
    ) = configDiscoverPmtu.v(config, v.c)

    override fun configEnableEarlyData(config: Long) = configEnableEarlyData.v(config)

    override fun configSetTicketKey(
        config: Long,
        keyBytes: Long,
        keyLen: Int,
    ): Int = configSetTicketKey.i(config, keyBytes, keyLen.toLong())

    override fun configGrease(
        config: Long,
        v: Boolean,
    ) = configGrease.v(config, v.c)

    override fun configEnableDgram(
        config: Long,
        enabled: Boolean,
        recvQueueLen: Long,
        sendQueueLen: Long,
    ) = configEnableDgram.v(config, enabled.c, recvQueueLen, sendQueueLen)

    override fun configLogKeys(config: Long) = configLogKeys.v(config)

    /** [pathAddr] is a NUL-terminated C string, passed to quiche as is. */
    override fun configLoadCertChainFromPemFile(
        config: Long,
        pathAddr: Long,
    ): Int = configLoadCertChain.i(config, pathAddr)

    override fun configLoadPrivKeyFromPemFile(
        config: Long,
        pathAddr: Long,
    ): Int = configLoadPrivKey.i(config, pathAddr)

    override fun configLoadVerifyLocationsFromFile(
        config: Long,
        pathAddr: Long,
    ): Int = configLoadVerifyLocations.i(config, pathAddr)

    // ---- connection lifetime ----

    /**
     * quiche_connect takes a NUL-terminated `server_name` and no length, so the [serverNameLen]
     * bytes are copied into a NUL-terminated buffer; [serverNameAddr] 0 passes NULL (no SNI).
     * Returns the `quiche_conn*`, 0 when quiche refused.
     */
    override fun connect(
        serverNameAddr: Long,
        serverNameLen: Int,
        scidAddr: Long,
        scidLen: Int,
        localAddrAddr: Long,
        localAddrLen: Int,
        peerAddrAddr: Long,
        peerAddrLen: Int,
        config: Long,
    ): Long {
        if (serverNameAddr == 0L) {
            return connectFn.l(0L, scidAddr, scidLen.toLong(), localAddrAddr, localAddrLen, peerAddrAddr, peerAddrLen, config)
        }
        val name = Pointer(serverNameAddr).getByteArray(0, serverNameLen)
        require(name.none { it == 0.toByte() }) { "server name contains a NUL byte" }
        return cString(name).use { sni ->
            connectFn.l(sni, scidAddr, scidLen.toLong(), localAddrAddr, localAddrLen, peerAddrAddr, peerAddrLen, config)
        }
    }

    /** Returns the `quiche_conn*`, 0 when quiche refused. [odcidLen] 0 means no original destination id. */
    override fun accept(
        scidAddr: Long,
        scidLen: Int,
        odcidAddr: Long,
        odcidLen: Int,
        localAddrAddr: Long,
        localAddrLen: Int,
        peerAddrAddr: Long,
        peerAddrLen: Int,
        config: Long,
    ): Long =
        acceptFn.l(scidAddr, scidLen.toLong(), odcidAddr, odcidLen.toLong(), localAddrAddr, localAddrLen, peerAddrAddr, peerAddrLen, config)

    override fun connFree(conn: Long) {
        retiredLeftovers.remove(conn)
        connFreeFn.v(conn)
    }

    override fun connRecv(
        conn: Long,
        buf: Long,
        bufLen: Int,
        recvInfo: Long,
    ): Int = connRecvFn.l(conn, buf, bufLen.toLong(), recvInfo).toInt()

    override fun connSend(
        conn: Long,
        outBuf: Long,
        outBufLen: Int,
        sendInfo: Long,
    ): Int = connSendFn.l(conn, outBuf, outBufLen.toLong(), sendInfo).toInt()

    // ---- streams and datagrams ----

    /** quiche sets the error code only with STREAM_RESET (-16) or STREAM_STOPPED (-15). */
    override fun connStreamRecv(
        conn: Long,
        streamId: Long,
        outBuf: Long,
        outBufLen: Int,
    ): StreamRecvResult {
        val s = scratch()
        s.setLong(S_U64, 0L)
        s.setByte(S_BOOL, 0)
        val r = connStreamRecvFn.l(conn, streamId, outBuf, outBufLen.toLong(), s.at(S_BOOL), s.at(S_U64)).toInt()
        val fin = r >= 0 && s.getByte(S_BOOL).toInt() != 0
        return StreamRecvResult(r, fin, streamErrorCode(r, s))
    }

    override fun connStreamSend(
        conn: Long,
        streamId: Long,
        buf: Long,
        bufLen: Int,
        fin: Boolean,
    ): StreamSendResult {
        val s = scratch()
        s.setLong(S_U64, 0L)
        val r = connStreamSendFn.l(conn, streamId, buf, bufLen.toLong(), fin.c, s.at(S_U64)).toInt()
        return StreamSendResult(r, streamErrorCode(r, s))
    }

    private fun streamErrorCode(
        r: Int,
        s: Memory,
    ): QuicAppErrorCode? = if (r == ERR_STREAM_RESET || r == ERR_STREAM_STOPPED) QuicAppErrorCode(s.getLong(S_U64)) else null

    override fun connStreamShutdown(
        conn: Long,
        streamId: Long,
        direction: Int,
        err: Long,
    ): Int = connStreamShutdownFn.i(conn, streamId, direction, err)

    override fun connDgramSend(
        conn: Long,
        buf: Long,
        bufLen: Int,
    ): Int = connDgramSendFn.l(conn, buf, bufLen.toLong()).toInt()

    override fun connDgramRecv(
        conn: Long,
        outBuf: Long,
        outBufLen: Int,
    ): StreamRecvResult = StreamRecvResult(connDgramRecvFn.l(conn, outBuf, outBufLen.toLong()).toInt(), fin = false)

    override fun hasReadableDgram(conn: Long): Boolean = connDgramRecvQueueLen.l(conn) > 0

    /** quiche answers QUICHE_ERR_DONE (-1) while the peer has not negotiated DATAGRAM frames. */
    override fun connDgramMaxWritableLen(conn: Long): MaxDatagramSize {
        val n = connDgramMaxWritableLenFn.l(conn)
        return if (n < 0) MaxDatagramSize.NotNegotiated else MaxDatagramSize.Writable(n.toInt())
    }

    override fun connReadable(conn: Long): Long = connReadableFn.l(conn)

    override fun connWritable(conn: Long): Long = connWritableFn.l(conn)

    override fun streamIterNext(iter: Long): QuicStreamId? {
        val s = scratch()
        return if (streamIterNextFn.b(iter, s.at(S_U64))) QuicStreamId(s.getLong(S_U64)) else null
    }

    override fun streamIterFree(iter: Long) = streamIterFreeFn.v(iter)

    // ---- state ----

    override fun connIsEstablished(conn: Long): Boolean = connIsEstablishedFn.b(conn)

    override fun connIsClosed(conn: Long): Boolean = connIsClosedFn.b(conn)

    override fun connIsTimedOut(conn: Long): Boolean = connIsTimedOutFn.b(conn)

    override fun connSetSession(
        conn: Long,
        seedAddr: Long,
        len: Int,
    ): Int = connSetSessionFn.i(conn, seedAddr, len.toLong())

    /** The session bytes, or QUICHE_ERR_BUFFER_TOO_SHORT (-2) when they do not fit [outLen] (nothing is copied). */
    override fun connSession(
        conn: Long,
        outAddr: Long,
        outLen: Int,
    ): Int = copyOut(connSessionFn, conn, outAddr, outLen)

    override fun connIsResumed(conn: Long): Boolean = connIsResumedFn.b(conn)

    override fun connIsInEarlyData(conn: Long): Boolean = connIsInEarlyDataFn.b(conn)

    /**
     * Always BoringSSL's `ssl_early_data_unknown` (0). quiche has no early-data-reason call, and
     * BoringSSL's `SSL_get_early_data_reason`, linked into the same library, needs the connection's
     * `SSL*`, which quiche keeps inside its own connection and exposes through no function.
     */
    override fun connEarlyDataReason(conn: Long): Int = 0

    /** quiche's UINT64_MAX ("no timer armed") is null. */
    override fun connTimeout(conn: Long): Duration? {
        val ns = connTimeoutAsNanos.l(conn)
        return if (ns == -1L) null else ns.nanoseconds
    }

    override fun connOnTimeout(conn: Long) = connOnTimeoutFn.v(conn)

    override fun connSendAckEliciting(conn: Long): Int = connSendAckElicitingFn.l(conn).toInt()

    /**
     * Application flag = [QuicError.ApplicationError]; a local-only error (negative code) closes
     * as NoError, like `wireCloseError()`.
     */
    override fun connClose(
        conn: Long,
        error: QuicError,
    ): Int {
        val wire = if (error.code < 0L) QuicError.NoError else error
        val reason =
            when (wire) {
                is QuicError.ApplicationError -> wire.reason
                is QuicError.TransportError -> wire.reason
                else -> ""
            }.toByteArray(Charsets.UTF_8)
        // Never a NULL reason pointer, even for an empty reason.
        return Memory(maxOf(1, reason.size).toLong()).use { m ->
            m.write(0, reason, 0, reason.size)
            connCloseFn.i(conn, (wire is QuicError.ApplicationError).c, wire.code, m, reason.size.toLong())
        }
    }

    /** The peer's leaf certificate DER, or -2 when it does not fit (nothing is copied); 0 without one. */
    override fun connPeerCert(
        conn: Long,
        outBuf: Long,
        outBufLen: Int,
    ): Int = copyOut(connPeerCertFn, conn, outBuf, outBufLen)

    override fun connApplicationProto(
        conn: Long,
        outBuf: Long,
        outBufLen: Int,
    ): Int = copyOut(connApplicationProtoFn, conn, outBuf, outBufLen)

    override fun connTraceId(
        conn: Long,
        outBuf: Long,
        outBufLen: Int,
    ): Int = copyOut(connTraceIdFn, conn, outBuf, outBufLen)

    override fun connSourceId(
        conn: Long,
        outBuf: Long,
        outBufLen: Int,
    ): Int = copyOut(connSourceIdFn, conn, outBuf, outBufLen)

    override fun connPeerError(conn: Long): QuicError? = readError(connPeerErrorFn, conn)

    override fun connLocalError(conn: Long): QuicError? = readError(connLocalErrorFn, conn)

    /** (is_app, code, reason) from quiche; a transport code 0 is [QuicError.NoError]. */
    private fun readError(
        f: Function,
        conn: Long,
    ): QuicError? {
        val s = scratch()
        s.setByte(S_BOOL, 0)
        s.setLong(S_U64, 0L)
        s.setLong(S_PTR, 0L)
        s.setLong(S_LEN, 0L)
        if (!f.b(conn, s.at(S_BOOL), s.at(S_U64), s.at(S_PTR), s.at(S_LEN))) return null
        val isApp = s.getByte(S_BOOL).toInt() != 0
        val code = s.getLong(S_U64)
        val len = s.getLong(S_LEN).toInt()
        val ptr = s.getLong(S_PTR)
        val reason = if (len > 0 && ptr != 0L) String(Pointer(ptr).getByteArray(0, len), Charsets.UTF_8) else ""
        return when {
            isApp -> QuicError.ApplicationError(code, reason)
            code == 0L -> QuicError.NoError
            else -> QuicError.TransportError(code, reason)
        }
    }

    // ---- stats (netty's JNI copies of quiche's structs) ----

    override fun connStats(conn: Long): QuicConnStats? =
        netty.connStats(conn)?.let {
            QuicConnStats(
                recv = it[0],
                sent = it[1],
                lost = it[2],
                retrans = it[3],
                sentBytes = it[4],
                recvBytes = it[5],
                lostBytes = it[6],
                pathsCount = it[8],
            )
        }

    override fun connPathStats(
        conn: Long,
        index: Long,
    ): QuicPathStats? =
        netty.pathStats(conn, index)?.let {
            QuicPathStats(
                validation = PathValidation.from((it[2] as Number).toLong()),
                active = it[3] as Boolean,
                recv = (it[4] as Number).toLong(),
                sent = (it[5] as Number).toLong(),
                lost = (it[6] as Number).toLong(),
                rttNanos = (it[8] as Number).toLong(),
                cwnd = (it[9] as Number).toLong(),
            )
        }

    /**
     * Read from `quiche_conn_peer_transport_params` into zeroed scratch. Ten u64 fields (max idle
     * timeout ms .. max_ack_delay) sit at 0..72 in every build; the other three do not: quiche's
     * Rust `TransportParams` is not `#[repr(C)]`, and the 0.30.0 in netty 4.2.21.Final lays out
     * active_conn_id_limit @80, max_datagram_frame_size @88, disable_active_migration (bool) @96,
     * where quiche.h declares bool @80, limit @88, size @96 (netty's own JNI reads the latter and
     * returns wrong values for these three). The two are told apart by the u64 at 80: the
     * bool with zeroed padding is 0 or 1, the limit is at least 2 (RFC 9000 §18.2, enforced by
     * quiche). Before quiche has the peer's parameters: zero idle timeout and streams, -1
     * DATAGRAM size (quiche's "absent") and [PeerMigrationPermission.NotYetNegotiated].
     */
    override fun connPeerTransportParams(conn: Long): PeerTransportParams {
        val s = scratch()
        s.setMemory(S_TP, TP_SIZE, 0)
        if (!connPeerTransportParamsFn.b(conn, s.at(S_TP))) {
            return PeerTransportParams(Duration.ZERO, 0L, -1L, PeerMigrationPermission.NotYetNegotiated)
        }
        val at80 = s.getLong(S_TP + 80)
        val disableMigration = if (at80 <= 1L) at80 != 0L else s.getByte(S_TP + 96).toInt() != 0
        val maxDatagram = s.getLong(S_TP + if (at80 <= 1L) 96 else 88)
        return PeerTransportParams(
            maxIdleTimeout = s.getLong(S_TP).milliseconds,
            initialMaxStreamsBidi = s.getLong(S_TP + 48),
            maxDatagramFrameSize = maxDatagram,
            migration = if (disableMigration) PeerMigrationPermission.Forbidden else PeerMigrationPermission.Permitted,
        )
    }

    // ---- logging ----

    override fun connSetQlogPath(
        conn: Long,
        path: String,
        title: String,
        desc: String,
    ): Boolean =
        cString(path).use { p ->
            cString(title).use { t -> cString(desc).use { d -> connSetQlogPathFn.b(conn, p, t, d) } }
        }

    override fun connSetKeylogPath(
        conn: Long,
        path: String,
    ): Boolean = cString(path).use { p -> connSetKeylogPathFn.b(conn, p) }

    // ---- paths and connection ids ----

    override fun connProbePath(
        conn: Long,
        localAddr: Long,
        localAddrLen: Int,
        peerAddr: Long,
        peerAddrLen: Int,
    ): ProbeOutcome {
        val s = scratch()
        val rc = connProbePathFn.i(conn, localAddr, localAddrLen, peerAddr, peerAddrLen, s.at(S_U64))
        return if (rc == 0) ProbeOutcome.Probing(s.getLong(S_U64)) else ProbeOutcome.Rejected(rc)
    }

    /** [resetTokenAddr] points at 16 bytes. */
    override fun connNewScid(
        conn: Long,
        scidAddr: Long,
        scidLen: Int,
        resetTokenAddr: Long,
        retireIfNeeded: Boolean,
        seqOut: Long,
    ): Int = connNewScidFn.i(conn, scidAddr, scidLen.toLong(), resetTokenAddr, retireIfNeeded.c, seqOut)

    override fun connMigrate(
        conn: Long,
        localAddr: Long,
        localAddrLen: Int,
        peerAddr: Long,
        peerAddrLen: Int,
    ): MigrateOutcome {
        val s = scratch()
        val rc = connMigrateFn.i(conn, localAddr, localAddrLen, peerAddr, peerAddrLen, s.at(S_U64))
        return if (rc == 0) MigrateOutcome.Migrated(s.getLong(S_U64)) else MigrateOutcome.Rejected(rc)
    }

    override fun connMigrateSource(
        conn: Long,
        localAddr: Long,
        localAddrLen: Int,
        seqOut: Long,
    ): Int = connMigrateSourceFn.i(conn, localAddr, localAddrLen, seqOut)

    override fun connAvailableDcids(conn: Long): Long = connAvailableDcidsFn.l(conn)

    override fun connRetireDcid(
        conn: Long,
        dcidSeq: Long,
    ): Int = connRetireDcidFn.i(conn, dcidSeq)

    override fun connScidsLeft(conn: Long): Long = connScidsLeftFn.l(conn)

    /** quiche's count plus any ids a short drain buffer left behind here. */
    override fun connRetiredScids(conn: Long): Int = connRetiredScidsFn.l(conn).toInt() + (retiredLeftovers[conn]?.size ?: 0)

    /**
     * Writes up to [maxIds] retired source ids into [outBuf] as [RETIRED_SCID_SLOT_BYTES]-byte
     * slots: byte 0 is the id length (0..20), bytes 1..length the id, the rest of the slot zero.
     * `quiche_conn_retired_scid_iter` takes every retired id out of quiche at once; ids that do
     * not fit stay here and come first in the next drain (and count in [connRetiredScids]).
     */
    override fun connDrainRetiredScids(
        conn: Long,
        outBuf: Long,
        maxIds: Int,
    ): Int {
        val queue = retiredLeftovers.getOrPut(conn) { ArrayDeque() }
        if (connRetiredScidsFn.l(conn) > 0) {
            val iter = connRetiredScidIter.l(conn)
            if (iter != 0L) readIds(iter) { queue.addLast(it) }
        }
        var n = 0
        while (n < maxIds && queue.isNotEmpty()) writeSlot(outBuf, n++, queue.removeFirst())
        if (queue.isEmpty()) retiredLeftovers.remove(conn)
        return n
    }

    override fun connActiveScids(conn: Long): Int = connActiveScidsFn.l(conn).toInt()

    /**
     * Writes up to [maxIds] of quiche's active source ids (`quiche_conn_source_ids`, a pure read)
     * into [outBuffer] in the same slot layout as [connDrainRetiredScids].
     */
    override fun connReadSourceIds(
        conn: Long,
        outBuffer: Long,
        maxIds: Int,
    ): Int {
        val iter = connSourceIdsFn.l(conn)
        if (iter == 0L) return 0
        var n = 0
        readIds(iter) { if (n < maxIds) writeSlot(outBuffer, n++, it) }
        return n
    }

    /** Copies every id of a `quiche_connection_id_iter` out (before it is freed), then frees it. */
    private inline fun readIds(
        iter: Long,
        each: (ByteArray) -> Unit,
    ) {
        try {
            val s = scratch()
            while (connectionIdIterNext.b(iter, s.at(S_PTR), s.at(S_LEN))) {
                val len = s.getLong(S_LEN).toInt()
                each(if (len > 0) Pointer(s.getLong(S_PTR)).getByteArray(0, len) else ByteArray(0))
            }
        } finally {
            connectionIdIterFree.v(iter)
        }
    }

    private fun writeSlot(
        out: Long,
        index: Int,
        id: ByteArray,
    ) {
        check(id.size <= MAX_CONN_ID_LEN) { "connection id of ${id.size} bytes is longer than $MAX_CONN_ID_LEN" }
        val slot = Pointer(out + index.toLong() * RETIRED_SCID_SLOT_BYTES)
        slot.setMemory(0, RETIRED_SCID_SLOT_BYTES.toLong(), 0)
        slot.setByte(0, id.size.toByte())
        slot.write(1, id, 0, id.size)
    }

    /**
     * Pops path events until one of the six [QuichePathEventType] kinds (events of other kinds,
     * such as quiche's PMTU_UPDATED = 6, are freed and skipped). Its local and peer sockaddrs are
     * copied into [localAddrOut]/[peerAddrOut] (which must hold a sockaddr_in6, 28 bytes) and their
     * lengths written as socklen_t to [localAddrLenOut]/[peerAddrLenOut]; an out address of 0 is
     * skipped. For ReusedSourceConnectionId they are the new (current) addresses.
     */
    override fun connPathEventNext(
        conn: Long,
        localAddrOut: Long,
        localAddrLenOut: Long,
        peerAddrOut: Long,
        peerAddrLenOut: Long,
    ): QuichePathEventType? {
        while (true) {
            val ev = connPathEventNextFn.l(conn)
            if (ev == 0L) return null
            try {
                val kinds = QuichePathEventType.entries
                val type = pathEventType.i(ev)
                if (type !in kinds.indices) continue
                val kind = kinds[type]
                val s = scratch()
                s.setMemory(S_LOCAL_LEN, SCRATCH_SIZE - S_LOCAL_LEN, 0)
                val local = s.at(S_LOCAL)
                val localLen = s.at(S_LOCAL_LEN)
                val peer = s.at(S_PEER)
                val peerLen = s.at(S_PEER_LEN)
                when (kind) {
                    QuichePathEventType.New -> pathEventNew.v(ev, local, localLen, peer, peerLen)
                    QuichePathEventType.Validated -> pathEventValidated.v(ev, local, localLen, peer, peerLen)
                    QuichePathEventType.FailedValidation -> pathEventFailedValidation.v(ev, local, localLen, peer, peerLen)
                    QuichePathEventType.Closed -> pathEventClosed.v(ev, local, localLen, peer, peerLen)
                    QuichePathEventType.PeerMigrated -> pathEventPeerMigrated.v(ev, local, localLen, peer, peerLen)
                    QuichePathEventType.ReusedSourceConnectionId ->
                        pathEventReusedScid.v(
                            ev,
                            s.at(S_U64),
                            s.at(S_OLD_LOCAL),
                            s.at(S_OLD_LOCAL_LEN),
                            s.at(S_OLD_PEER),
                            s.at(S_OLD_PEER_LEN),
                            local,
                            localLen,
                            peer,
                            peerLen,
                        )
                }
                copySockAddr(s, S_LOCAL, S_LOCAL_LEN, localAddrOut, localAddrLenOut)
                copySockAddr(s, S_PEER, S_PEER_LEN, peerAddrOut, peerAddrLenOut)
                return kind
            } finally {
                pathEventFree.v(ev)
            }
        }
    }

    private fun copySockAddr(
        s: Memory,
        from: Long,
        lenAt: Long,
        out: Long,
        lenOut: Long,
    ) {
        val len = s.getInt(lenAt)
        if (out != 0L) Pointer(out).write(0, s.getByteArray(from, len), 0, len)
        if (lenOut != 0L) Pointer(lenOut).setInt(0, len)
    }

    // ---- stateless packets ----

    /**
     * `quiche_header_info` exactly: the three `...LenInOut` are addresses of `size_t` values
     * (capacity in, parsed length out), [versionOut] of a `uint32_t`, [typeOut] of a `uint8_t`.
     */
    override fun headerInfo(
        buf: Long,
        bufLen: Int,
        dcilHint: Int,
        versionOut: Long,
        typeOut: Long,
        scidAddr: Long,
        scidAddrLenInOut: Long,
        dcidAddr: Long,
        dcidAddrLenInOut: Long,
        tokenAddr: Long,
        tokenAddrLenInOut: Long,
    ): Int =
        headerInfoFn.i(
            buf,
            bufLen.toLong(),
            dcilHint.toLong(),
            versionOut,
            typeOut,
            scidAddr,
            scidAddrLenInOut,
            dcidAddr,
            dcidAddrLenInOut,
            tokenAddr,
            tokenAddrLenInOut,
        )

    override fun negotiateVersion(
        scidAddr: Long,
        scidLen: Int,
        dcidAddr: Long,
        dcidLen: Int,
        outBuf: Long,
        outLen: Int,
    ): Int = negotiateVersionFn.l(scidAddr, scidLen.toLong(), dcidAddr, dcidLen.toLong(), outBuf, outLen.toLong()).toInt()

    // ---- recv/send info and sockaddr accessors (plain native memory) ----

    /** A `quiche_recv_info` holding the two sockaddr pointers; they must outlive connRecv. */
    override fun recvInfoNew(
        fromAddr: Long,
        fromAddrLen: Int,
        toAddr: Long,
        toAddrLen: Int,
    ): Long {
        val info = malloc(RECV_INFO_SIZE)
        Pointer(info).apply {
            setLong(0, fromAddr)
            setInt(8, fromAddrLen)
            setLong(16, toAddr)
            setInt(24, toAddrLen)
        }
        return info
    }

    override fun recvInfoFree(recvInfo: Long) = Native.free(recvInfo)

    override fun sendInfoNew(): Long = malloc(SEND_INFO_SIZE)

    override fun sendInfoFree(sendInfo: Long) = Native.free(sendInfo)

    override fun sendInfoToAddr(sendInfo: Long): Long = sendInfo + SEND_INFO_TO

    override fun sendInfoToAddrLen(sendInfo: Long): Int = Pointer(sendInfo).getInt(SEND_INFO_TO_LEN)

    override fun sendInfoFromAddr(sendInfo: Long): Long = sendInfo

    override fun sendInfoFromAddrLen(sendInfo: Long): Int = Pointer(sendInfo).getInt(SEND_INFO_FROM_LEN)

    /** The IP version, 4 or 6 (what `decodePathKey` matches on), from AF_INET/AF_INET6; 0 for any other family. */
    override fun sockAddrFamily(addr: Long): Int =
        when (Pointer(addr).getShort(0).toInt() and 0xFFFF) {
            AF_INET -> 4
            AF_INET6 -> 6
            else -> 0
        }

    override fun sockAddrPort(addr: Long): Int = bigEndian(addr, 2, 2).toInt()

    /** The 4 address bytes as an unsigned big-endian number (127.0.0.1 is 0x7F000001). */
    override fun sockAddrV4(addr: Long): Long = bigEndian(addr, 4, 4)

    /** Address bytes 0..7 of a sockaddr_in6 as a big-endian Long. */
    override fun sockAddrV6Hi(addr: Long): Long = bigEndian(addr, 8, 8)

    /** Address bytes 8..15 of a sockaddr_in6 as a big-endian Long. */
    override fun sockAddrV6Lo(addr: Long): Long = bigEndian(addr, 16, 8)

    // ---- helpers ----

    private fun scratch(): Memory = scratch.get()

    private fun Memory.at(offset: Long): Long = Pointer.nativeValue(this) + offset

    private fun copyOut(
        f: Function,
        conn: Long,
        out: Long,
        outLen: Int,
    ): Int {
        val s = scratch()
        s.setLong(S_PTR, 0L)
        s.setLong(S_LEN, 0L)
        f.v(conn, s.at(S_PTR), s.at(S_LEN))
        val len = s.getLong(S_LEN)
        val ptr = s.getLong(S_PTR)
        if (len == 0L || ptr == 0L) return 0
        if (len > outLen) return ERR_BUFFER_TOO_SHORT
        Pointer(out).write(0, Pointer(ptr).getByteArray(0, len.toInt()), 0, len.toInt())
        return len.toInt()
    }

    private fun bigEndian(
        addr: Long,
        offset: Long,
        n: Int,
    ): Long {
        val bytes = Pointer(addr).getByteArray(offset, n)
        return bytes.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
    }

    private fun malloc(size: Long): Long {
        val p = Native.malloc(size)
        if (p == 0L) throw OutOfMemoryError("malloc($size) failed")
        Pointer(p).setMemory(0, size, 0)
        return p
    }

    private fun cString(s: String): Memory = cString(s.toByteArray(Charsets.UTF_8))

    private fun cString(bytes: ByteArray): Memory =
        Memory(bytes.size + 1L).apply {
            write(0, bytes, 0, bytes.size)
            setByte(bytes.size.toLong(), 0)
        }

    companion object {
        val shared: QuicheApi by lazy { NettyQuicheApi(QuicheNativeLibrary.load(), NettyQuicheArrays.load()) }
    }
}

private val Boolean.c: Int get() = if (this) 1 else 0

private fun Function.v(vararg args: Any) = invokeVoid(args)

private fun Function.i(vararg args: Any): Int = invokeInt(args)

private fun Function.l(vararg args: Any): Long = invokeLong(args)

/** A C `bool` result: only the low byte of the register is defined. */
private fun Function.b(vararg args: Any): Boolean = (invokeInt(args) and 0xFF) != 0
