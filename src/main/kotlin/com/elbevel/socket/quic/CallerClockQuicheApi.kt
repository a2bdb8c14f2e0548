/*
 * Wraps a QuicheApi so that, when the driver's DriverClock is in virtual mode, time-dependent
 * quiche calls run with quiche's per-thread clock pinned to the driver's instant. Every override
 * forwards to delegate with the same arguments and returns its result unchanged. The only added
 * behaviour is the synced wrapper around packet, stream and datagram I/O, timers, close, path
 * migration and stats. synced asks the clock for its mode on each call, so a clock that switches
 * between real and virtual mode takes effect on the next call. The class keeps no state beyond the
 * delegate and clock references; the virtual time lives on the calling thread only for the length
 * of one call.
 */
package com.elbevel.socket.quic

import kotlin.time.Duration

/**
 * [QuicheApi] wrapper that keeps quiche's thread-local clock in step with the driver's
 * [DriverClock].
 *
 * - Real mode: every call is delegated as is, and quiche reads the live clock.
 * - Virtual mode: time-sensitive calls are wrapped in [synced], which sets quiche's
 *   thread-virtual time to the driver's current nanos before the call and clears it
 *   afterwards, so quiche sees the same instant the driver does.
 *
 * Configuration, construction, teardown and plain state queries are always delegated
 * directly.
 */
internal class CallerClockQuicheApi(
    private val delegate: QuicheApi,
    private val clock: DriverClock,
) : QuicheApi {
    /**
     * Runs block with quiche's thread clock matched to the driver. clock.quicheTime() is read once
     * per call, so a single call never mixes real and virtual time. Being inline, the lambda body
     * is copied into each override rather than allocated as an object.
     */
    private inline fun <T> synced(block: () -> T): T =
        when (val t = clock.quicheTime()) {
            // Real mode touches no thread state, so a virtual time set earlier through
            // setThreadVirtualTimeNanos is left in place.
            DriverTime.Real -> block()
            is DriverTime.Virtual -> {
                // The instant is set right before the delegate call, so every time reading quiche
                // makes inside that call sees one value. For example, a driver reporting
                // Virtual(2_000_000) makes the whole connRecv or connSend see 2_000_000 ns, even
                // if real time moves on meanwhile.
                delegate.setThreadVirtualTimeNanos(t.nanos)
                // try/finally ensures that an exception from the delegate still reaches
                // clearThreadVirtualTime. Otherwise a later unsynced call on the same thread, such
                // as connIsEstablished, would run against a stale instant.
                try {
                    block()
                } finally {
                    // Nothing is saved or restored here: an earlier value set through
                    // setThreadVirtualTimeNanos is not put back after a virtual-mode call.
                    delegate.clearThreadVirtualTime()
                }
            }
        }

    // Packet and stream I/O
    override fun connRecv(
        conn: Long,
        buf: Long,
        bufLen: Int,
        recvInfo: Long,
    ): Int = synced { delegate.connRecv(conn, buf, bufLen, recvInfo) }

    /**
     * The buf address and sendInfo handle are forwarded untouched; this class never reads them,
     * and the Int result comes straight from the delegate.
     */
    override fun connSend(
        conn: Long,
        buf: Long,
        bufLen: Int,
        sendInfo: Long,
    ): Int = synced { delegate.connSend(conn, buf, bufLen, sendInfo) }

    /**
     * The StreamRecvResult is returned exactly as the delegate builds it.
     */
    override fun connStreamRecv(
        conn: Long,
        streamId: Long,
        buf: Long,
        bufLen: Int,
    ): StreamRecvResult = synced { delegate.connStreamRecv(conn, streamId, buf, bufLen) }

    /**
     * fin is forwarded as given; the StreamSendResult comes back unchanged.
     */
    override fun connStreamSend(
        conn: Long,
        streamId: Long,
        buf: Long,
        bufLen: Int,
        fin: Boolean,
    ): StreamSendResult = synced { delegate.connStreamSend(conn, streamId, buf, bufLen, fin) }

    /**
     * Shutdown is synced like the other stream calls, so it runs at the same driver instant model
     * as sends and receives.
     */
    override fun connStreamShutdown(
        conn: Long,
        streamId: Long,
        direction: Int,
        err: Long,
    ): Int = synced { delegate.connStreamShutdown(conn, streamId, direction, err) }

    // DATAGRAM send/recv (RFC 9221)
    override fun connDgramSend(conn: Long, buf: Long, bufLen: Int): Int =
        synced { delegate.connDgramSend(conn, buf, bufLen) }

    /**
     * A datagram read reuses the StreamRecvResult type used for stream reads.
     */
    override fun connDgramRecv(conn: Long, buf: Long, bufLen: Int): StreamRecvResult =
        synced { delegate.connDgramRecv(conn, buf, bufLen) }

    // Timers / keep-alive
    override fun connIsTimedOut(conn: Long): Boolean = synced { delegate.connIsTimedOut(conn) }

    /**
     * The Duration, or null, is computed while quiche's clock reads the driver instant. In virtual
     * mode it is therefore measured from driver time, not the live clock. The driver can then wait
     * on its own clock before calling connOnTimeout, which is synced as well.
     */
    override fun connTimeout(conn: Long): Duration? = synced { delegate.connTimeout(conn) }

    /**
     * Timer expiry handling sees the same instant as the connTimeout that scheduled it only if the
     * driver clock has reached that point by this call.
     */
    override fun connOnTimeout(conn: Long) = synced { delegate.connOnTimeout(conn) }

    /**
     * Synced, so any timing state quiche touches while queuing the ack-eliciting packet uses the
     * driver instant.
     */
    override fun connSendAckEliciting(conn: Long): Int = synced { delegate.connSendAckEliciting(conn) }

    /**
     * Closing is synced, unlike connFree, which releases the handle without any clock reading.
     */
    override fun connClose(
        conn: Long,
        error: QuicError,
    ): Int = synced { delegate.connClose(conn, error) }

    // Path probe / migration
    override fun connProbePath(
        conn: Long,
        localAddr: Long,
        localLen: Int,
        peerAddr: Long,
        peerLen: Int,
    ): ProbeOutcome = synced { delegate.connProbePath(conn, localAddr, localLen, peerAddr, peerLen) }

    /**
     * Address pointers and lengths are forwarded in pairs as given; this class neither checks the
     * lengths nor reads the memory.
     */
    override fun connMigrate(
        conn: Long,
        localAddr: Long,
        localLen: Int,
        peerAddr: Long,
        peerLen: Int,
    ): MigrateOutcome = synced { delegate.connMigrate(conn, localAddr, localLen, peerAddr, peerLen) }

    /**
     * dcidSeq is passed through unchanged; the Int status comes from the delegate.
     */
    override fun connRetireDcid(
        conn: Long,
        dcidSeq: Long,
    ): Int = synced { delegate.connRetireDcid(conn, dcidSeq) }

    /**
     * seqOut is an output address handed to the delegate; this class does not read it after the
     * call.
     */
    override fun connMigrateSource(
        conn: Long,
        localAddr: Long,
        localLen: Int,
        seqOut: Long,
    ): Int = synced { delegate.connMigrateSource(conn, localAddr, localLen, seqOut) }

    // Stats / peer transport params
    override fun connStats(conn: Long): QuicConnStats? = synced { delegate.connStats(conn) }

    /**
     * Stats reads are synced too, even though they only query state. Any time-derived values are
     * then taken at the driver instant. A null from the delegate is returned as is.
     */
    override fun connPathStats(
        conn: Long,
        pathIdx: Long,
    ): QuicPathStats? = synced { delegate.connPathStats(conn, pathIdx) }

    /**
     * Synced along with the stats calls, although it only reads negotiated parameters.
     */
    override fun connPeerTransportParams(conn: Long): PeerTransportParams = synced { delegate.connPeerTransportParams(conn) }

    // Configuration — delegated directly.
    override fun configNew(version: Int): Long = delegate.configNew(version)

    /**
     * Config calls take no clock reading. The handle from configNew is released only through this
     * delegate call, and this class keeps no record of it.
     */
    override fun configFree(config: Long) = delegate.configFree(config)

    /**
     * protosAddr and protosLen describe native memory owned by the caller; they are forwarded
     * without inspection.
     */
    override fun configSetApplicationProtos(
        config: Long,
        protosAddr: Long,
        protosLen: Int,
    ): Int = delegate.configSetApplicationProtos(config, protosAddr, protosLen)

    /**
     * The timeout value is passed through as a raw Long; no unit conversion happens here.
     */
    override fun configSetMaxIdleTimeout(
        config: Long,
        timeout: Long,
    ) = delegate.configSetMaxIdleTimeout(config, timeout)

    override fun configSetMaxRecvUdpPayloadSize(
        config: Long,
        size: Long,
    ) = delegate.configSetMaxRecvUdpPayloadSize(config, size)

    override fun configSetMaxSendUdpPayloadSize(
        config: Long,
        size: Long,
    ) = delegate.configSetMaxSendUdpPayloadSize(config, size)

    override fun configSetInitialMaxData(
        config: Long,
        v: Long,
    ) = delegate.configSetInitialMaxData(config, v)

    override fun configSetInitialMaxStreamDataBidiLocal(
        config: Long,
        v: Long,
    ) = delegate.configSetInitialMaxStreamDataBidiLocal(config, v)

    override fun configSetInitialMaxStreamDataBidiRemote(
        config: Long,
        v: Long,
    ) = delegate.configSetInitialMaxStreamDataBidiRemote(config, v)

    override fun configSetInitialMaxStreamDataUni(
        config: Long,
        v: Long,
    ) = delegate.configSetInitialMaxStreamDataUni(config, v)

    override fun configSetInitialMaxStreamsBidi(
        config: Long,
        v: Long,
    ) = delegate.configSetInitialMaxStreamsBidi(config, v)

    override fun configSetInitialMaxStreamsUni(
        config: Long,
        v: Long,
    ) = delegate.configSetInitialMaxStreamsUni(config, v)

    override fun configSetDisableActiveMigration(
        config: Long,
        v: Boolean,
    ) = delegate.configSetDisableActiveMigration(config, v)

    override fun configSetActiveConnectionIdLimit(
        config: Long,
        v: Long,
    ) = delegate.configSetActiveConnectionIdLimit(config, v)

    override fun configVerifyPeer(
        config: Long,
        v: Boolean,
    ) = delegate.configVerifyPeer(config, v)

    override fun configEnablePacing(
        config: Long,
        v: Boolean,
    ) = delegate.configEnablePacing(config, v)

    /**
     * The rate is passed through unchanged; no range check happens here.
     */
    override fun configSetMaxPacingRate(
        config: Long,
        v: Long,
    ) = delegate.configSetMaxPacingRate(config, v)

    /**
     * algo is forwarded as a raw Int; this class does not map or validate it.
     */
    override fun configSetCcAlgorithm(
        config: Long,
        algo: Int,
    ) = delegate.configSetCcAlgorithm(config, algo)

    override fun configEnableHystart(
        config: Long,
        v: Boolean,
    ) = delegate.configEnableHystart(config, v)

    override fun configSetInitialCongestionWindowPackets(
        config: Long,
        packets: Long,
    ) = delegate.configSetInitialCongestionWindowPackets(config, packets)

    override fun configSetMaxConnectionWindow(
        config: Long,
        v: Long,
    ) = delegate.configSetMaxConnectionWindow(config, v)

    override fun configSetMaxStreamWindow(
        config: Long,
        v: Long,
    ) = delegate.configSetMaxStreamWindow(config, v)

    override fun configDiscoverPmtu(
        config: Long,
        v: Boolean,
    ) = delegate.configDiscoverPmtu(config, v)

    // Early data
    override fun configEnableEarlyData(config: Long) = delegate.configEnableEarlyData(config)

    /**
     * The key memory is forwarded by address and length; this class never copies or reads the key.
     */
    override fun configSetTicketKey(
        config: Long,
        keyAddr: Long,
        keyLen: Int,
    ): Int = delegate.configSetTicketKey(config, keyAddr, keyLen)

    // GREASE
    override fun configGrease(
        config: Long,
        v: Boolean,
    ) = delegate.configGrease(config, v)

    // Client connection construction / teardown — delegated directly.
    override fun connect(
        serverNameAddr: Long,
        serverNameLen: Int,
        scidAddr: Long,
        scidLen: Int,
        localAddr: Long,
        localAddrLen: Int,
        peerAddr: Long,
        peerAddrLen: Int,
        config: Long,
    ): Long =
        delegate.connect(
            serverNameAddr,
            serverNameLen,
            scidAddr,
            scidLen,
            localAddr,
            localAddrLen,
            peerAddr,
            peerAddrLen,
            config,
        )

    /**
     * This class does not track freed handles, so a conn used after connFree is still forwarded
     * straight to the delegate.
     */
    override fun connFree(conn: Long) = delegate.connFree(conn)

    // Datagram config / state, session and early-data queries.
    override fun configEnableDgram(
        config: Long,
        enabled: Boolean,
        recvQueueLen: Long,
        sendQueueLen: Long,
    ) = delegate.configEnableDgram(config, enabled, recvQueueLen, sendQueueLen)

    /**
     * Plain state queries like this one are not wrapped. In virtual mode they run with no instant
     * set by this class.
     */
    override fun hasReadableDgram(conn: Long): Boolean = delegate.hasReadableDgram(conn)

    /**
     * The MaxDatagramSize result is returned unchanged; it is computed outside synced.
     */
    override fun connDgramMaxWritableLen(conn: Long): MaxDatagramSize = delegate.connDgramMaxWritableLen(conn)

    override fun connIsEstablished(conn: Long): Boolean = delegate.connIsEstablished(conn)

    override fun connIsClosed(conn: Long): Boolean = delegate.connIsClosed(conn)

    /**
     * The session bytes are read by the delegate from buf; ownership of that memory stays with the
     * caller.
     */
    override fun connSetSession(
        conn: Long,
        buf: Long,
        bufLen: Int,
    ): Int = delegate.connSetSession(conn, buf, bufLen)

    /**
     * Writes into the caller's buffer through the delegate; the Int result is the delegate's.
     */
    override fun connSession(
        conn: Long,
        buf: Long,
        bufLen: Int,
    ): Int = delegate.connSession(conn, buf, bufLen)

    override fun connIsResumed(conn: Long): Boolean = delegate.connIsResumed(conn)

    override fun connIsInEarlyData(conn: Long): Boolean = delegate.connIsInEarlyData(conn)

    /**
     * The reason code is a raw Int from the delegate; this class does not interpret it.
     */
    override fun connEarlyDataReason(conn: Long): Int = delegate.connEarlyDataReason(conn)

    // Thread-virtual-time passthroughs.
    override fun setThreadVirtualTimeNanos(nanos: Long) = delegate.setThreadVirtualTimeNanos(nanos)

    /**
     * In virtual mode, the next synced call overwrites any value set by the passthrough above and
     * then clears it. In real mode, the value stays until cleared here.
     */
    override fun clearThreadVirtualTime() = delegate.clearThreadVirtualTime()

    // Connection info queries — delegated directly.
    override fun connPeerCert(
        conn: Long,
        buf: Long,
        bufLen: Int,
    ): Int = delegate.connPeerCert(conn, buf, bufLen)

    override fun connApplicationProto(
        conn: Long,
        buf: Long,
        bufLen: Int,
    ): Int = delegate.connApplicationProto(conn, buf, bufLen)

    override fun connTraceId(
        conn: Long,
        buf: Long,
        bufLen: Int,
    ): Int = delegate.connTraceId(conn, buf, bufLen)

    override fun connSourceId(
        conn: Long,
        buf: Long,
        bufLen: Int,
    ): Int = delegate.connSourceId(conn, buf, bufLen)

    /**
     * A null from the delegate is passed back as is; connLocalError behaves the same way.
     */
    override fun connPeerError(conn: Long): QuicError? = delegate.connPeerError(conn)

    override fun connLocalError(conn: Long): QuicError? = delegate.connLocalError(conn)

    /**
     * The Strings are forwarded as Kotlin values; the Boolean result comes from the delegate.
     */
    override fun connSetQlogPath(
        conn: Long,
        path: String,
        title: String,
        desc: String,
    ): Boolean = delegate.connSetQlogPath(conn, path, title, desc)

    // Keylog / SCID management / retired-SCID drain — delegated directly.
    override fun configLogKeys(config: Long) = delegate.configLogKeys(config)

    /**
     * Same pattern as connSetQlogPath: path passed through, Boolean result returned unchanged.
     */
    override fun connSetKeylogPath(
        conn: Long,
        path: String,
    ): Boolean = delegate.connSetKeylogPath(conn, path)

    /**
     * seqOut is an output address written by the delegate; retireIfNeeded is forwarded as given.
     */
    override fun connNewScid(
        conn: Long,
        scidAddr: Long,
        scidLen: Int,
        resetTokenAddr: Long,
        retireIfNeeded: Boolean,
        seqOut: Long,
    ): Int = delegate.connNewScid(conn, scidAddr, scidLen, resetTokenAddr, retireIfNeeded, seqOut)

    override fun connAvailableDcids(conn: Long): Long = delegate.connAvailableDcids(conn)

    override fun connScidsLeft(conn: Long): Long = delegate.connScidsLeft(conn)

    override fun connRetiredScids(conn: Long): Int = delegate.connRetiredScids(conn)

    /**
     * out and maxIds bound how many ids the delegate may write. The returned count is not checked
     * against maxIds here.
     */
    override fun connDrainRetiredScids(
        conn: Long,
        out: Long,
        maxIds: Int,
    ): Int = delegate.connDrainRetiredScids(conn, out, maxIds)

    override fun connActiveScids(conn: Long): Int = delegate.connActiveScids(conn)

    override fun connReadSourceIds(
        conn: Long,
        out: Long,
        maxIds: Int,
    ): Int = delegate.connReadSourceIds(conn, out, maxIds)

    // Server-side path event iteration — delegated directly.
    override fun connPathEventNext(
        conn: Long,
        localOut: Long,
        localLenOut: Long,
        peerOut: Long,
        peerLenOut: Long,
    ): QuichePathEventType? = delegate.connPathEventNext(conn, localOut, localLenOut, peerOut, peerLenOut)

    // PEM-file loaders
    override fun configLoadCertChainFromPemFile(
        config: Long,
        pathAddr: Long,
    ): Int = delegate.configLoadCertChainFromPemFile(config, pathAddr)

    /**
     * pathAddr is a native address for the file path; this class does not build or free it.
     */
    override fun configLoadPrivKeyFromPemFile(
        config: Long,
        pathAddr: Long,
    ): Int = delegate.configLoadPrivKeyFromPemFile(config, pathAddr)

    override fun configLoadVerifyLocationsFromFile(
        config: Long,
        pathAddr: Long,
    ): Int = delegate.configLoadVerifyLocationsFromFile(config, pathAddr)

    // Header parsing / accept / version negotiation — passthrough.
    override fun headerInfo(
        buf: Long,
        bufLen: Int,
        dcil: Int,
        versionOut: Long,
        typeOut: Long,
        scidOut: Long,
        scidLenOut: Long,
        dcidOut: Long,
        dcidLenOut: Long,
        tokenOut: Long,
        tokenLenOut: Long,
    ): Int =
        delegate.headerInfo(
            buf,
            bufLen,
            dcil,
            versionOut,
            typeOut,
            scidOut,
            scidLenOut,
            dcidOut,
            dcidLenOut,
            tokenOut,
            tokenLenOut,
        )

    /**
     * Like connect, server-side accept runs outside synced, so construction never sees the driver
     * instant.
     */
    override fun accept(
        scidAddr: Long,
        scidLen: Int,
        odcidAddr: Long,
        odcidLen: Int,
        localAddr: Long,
        localAddrLen: Int,
        peerAddr: Long,
        peerAddrLen: Int,
        config: Long,
    ): Long =
        delegate.accept(
            scidAddr,
            scidLen,
            odcidAddr,
            odcidLen,
            localAddr,
            localAddrLen,
            peerAddr,
            peerAddrLen,
            config,
        )

    /**
     * Version negotiation writes into outAddr up to outLen; the Int result is the delegate's.
     */
    override fun negotiateVersion(
        scidAddr: Long,
        scidLen: Int,
        dcidAddr: Long,
        dcidLen: Int,
        outAddr: Long,
        outLen: Int,
    ): Int = delegate.negotiateVersion(scidAddr, scidLen, dcidAddr, dcidLen, outAddr, outLen)

    // Connection-state / stream-iterator / buffer-mgmt — passthrough.
    override fun connReadable(conn: Long): Long = delegate.connReadable(conn)

    /**
     * The returned Long handle is passed back unchanged for use with streamIterNext and
     * streamIterFree.
     */
    override fun connWritable(conn: Long): Long = delegate.connWritable(conn)

    /**
     * A null from the delegate is returned as is.
     */
    override fun streamIterNext(iter: Long): QuicStreamId? = delegate.streamIterNext(iter)

    override fun streamIterFree(iter: Long) = delegate.streamIterFree(iter)

    /**
     * The info handle is created by the delegate and has no clock involvement; it must be released
     * through recvInfoFree.
     */
    override fun recvInfoNew(
        fromAddr: Long,
        fromAddrLen: Int,
        toAddr: Long,
        toAddrLen: Int,
    ): Long = delegate.recvInfoNew(fromAddr, fromAddrLen, toAddr, toAddrLen)

    override fun recvInfoFree(info: Long) = delegate.recvInfoFree(info)

    /**
     * sendInfo handles come from here and are released with sendInfoFree. The accessors below read
     * fields through the delegate.
     */
    override fun sendInfoNew(): Long = delegate.sendInfoNew()

    override fun sendInfoFree(info: Long) = delegate.sendInfoFree(info)

    override fun sendInfoToAddr(info: Long): Long = delegate.sendInfoToAddr(info)

    override fun sendInfoToAddrLen(info: Long): Int = delegate.sendInfoToAddrLen(info)

    override fun sendInfoFromAddr(info: Long): Long = delegate.sendInfoFromAddr(info)

    override fun sendInfoFromAddrLen(info: Long): Int = delegate.sendInfoFromAddrLen(info)

    /**
     * The socket-address decoders read a native address by handle through the delegate and take no
     * clock reading.
     */
    override fun sockAddrFamily(addr: Long): Int = delegate.sockAddrFamily(addr)

    override fun sockAddrPort(addr: Long): Int = delegate.sockAddrPort(addr)

    override fun sockAddrV4(addr: Long): Long = delegate.sockAddrV4(addr)

    override fun sockAddrV6Hi(addr: Long): Long = delegate.sockAddrV6Hi(addr)

    override fun sockAddrV6Lo(addr: Long): Long = delegate.sockAddrV6Lo(addr)
}
