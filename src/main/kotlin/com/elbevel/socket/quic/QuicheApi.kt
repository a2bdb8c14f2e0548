package com.elbevel.socket.quic

import kotlin.time.Duration

/** Size in bytes of one retired-SCID slot. */
const val RETIRED_SCID_SLOT_BYTES = 21

/**
 * Cross-platform surface to the quiche C ABI. Native handles, buffers and
 * sockaddrs are passed as raw native memory addresses.
 */
interface QuicheApi {
    /**
     * Returns an opaque config handle that the caller owns and must release with configFree.
     */
    fun configNew(version: Int): Long

    fun configFree(config: Long)

    /**
     * protoBytes points to the ALPN list in native memory; the Int result is the quiche status
     * code.
     */
    fun configSetApplicationProtos(
        config: Long,
        protoBytes: Long,
        protoLen: Int,
    ): Int

    fun configSetMaxIdleTimeout(
        config: Long,
        ms: Long,
    )

    fun configSetMaxRecvUdpPayloadSize(
        config: Long,
        size: Long,
    )

    fun configSetMaxSendUdpPayloadSize(
        config: Long,
        size: Long,
    )

    fun configSetInitialMaxData(
        config: Long,
        v: Long,
    )

    fun configSetInitialMaxStreamDataBidiLocal(
        config: Long,
        v: Long,
    )

    fun configSetInitialMaxStreamDataBidiRemote(
        config: Long,
        v: Long,
    )

    fun configSetInitialMaxStreamDataUni(
        config: Long,
        v: Long,
    )

    fun configSetInitialMaxStreamsBidi(
        config: Long,
        v: Long,
    )

    fun configSetInitialMaxStreamsUni(
        config: Long,
        v: Long,
    )

    fun configSetDisableActiveMigration(
        config: Long,
        v: Boolean,
    )

    fun configSetActiveConnectionIdLimit(
        config: Long,
        v: Long,
    )

    fun configVerifyPeer(
        config: Long,
        v: Boolean,
    )

    fun configEnablePacing(
        config: Long,
        v: Boolean,
    )

    fun configSetMaxPacingRate(
        config: Long,
        rateBytesPerSec: Long,
    )

    /** [algo] is the congestion-control algorithm id. */
    fun configSetCcAlgorithm(
        config: Long,
        algo: Int,
    )

    fun configEnableHystart(
        config: Long,
        v: Boolean,
    )

    fun configSetInitialCongestionWindowPackets(
        config: Long,
        packets: Long,
    )

    fun configSetMaxConnectionWindow(
        config: Long,
        bytes: Long,
    )

    fun configSetMaxStreamWindow(
        config: Long,
        bytes: Long,
    )

    fun configDiscoverPmtu(
        config: Long,
        v: Boolean,
    )

    fun configEnableEarlyData(config: Long)

    /**
     * keyLen is the byte length of the key at keyBytes; the result is the quiche status code.
     */
    fun configSetTicketKey(
        config: Long,
        keyBytes: Long,
        keyLen: Int,
    ): Int

    fun configGrease(
        config: Long,
        v: Boolean,
    )

    /**
     * Create a fresh client connection. Caller supplies the scid + local/peer
     * sockaddrs as native memory addresses. Returns the opaque `quiche_conn`
     * handle.
     */
    fun connect(
        serverNameAddr: Long,
        serverNameLen: Int,
        scidAddr: Long,
        scidLen: Int,
        localAddrAddr: Long,
        localAddrLen: Int,
        peerAddrAddr: Long,
        peerAddrLen: Int,
        config: Long,
    ): Long

    /**
     * Releases the handle from connect or accept; the handle must not be used afterwards.
     */
    fun connFree(conn: Long)

    /**
     * Feed an incoming UDP datagram into the connection. [recvInfo] is a
     * `quiche_recv_info` handle. Returns bytes consumed, or a negative
     * error code.
     */
    fun connRecv(
        conn: Long,
        buf: Long,
        bufLen: Int,
        recvInfo: Long,
    ): Int

    /**
     * sendInfo comes from sendInfoNew and is read back through the sendInfo accessors to find
     * where the datagram goes.
     */
    fun connSend(
        conn: Long,
        outBuf: Long,
        outBufLen: Int,
        sendInfo: Long,
    ): Int

    /**
     * Recv one chunk of stream data. Returns a [StreamRecvResult] carrying
     * the bytes-read count, the fin flag and the error code.
     */
    fun connStreamRecv(
        conn: Long,
        streamId: Long,
        outBuf: Long,
        outBufLen: Int,
    ): StreamRecvResult

    /**
     * Send `bufLen` bytes onto [streamId]. Returns a [StreamSendResult]
     * carrying the bytes written or the error.
     */
    fun connStreamSend(
        conn: Long,
        streamId: Long,
        buf: Long,
        bufLen: Int,
        fin: Boolean,
    ): StreamSendResult

    /**
     * Half-close [streamId] in [direction] with application error [err].
     */
    fun connStreamShutdown(
        conn: Long,
        streamId: Long,
        direction: Int,
        err: Long,
    ): Int

    /**
     * recvQueueLen and sendQueueLen set how many DATAGRAMs each direction may hold in its queue.
     */
    fun configEnableDgram(
        config: Long,
        enabled: Boolean,
        recvQueueLen: Long,
        sendQueueLen: Long,
    )

    /**
     * Send a QUIC DATAGRAM. Returns the number of bytes accepted, or a
     * negative error code.
     */
    fun connDgramSend(
        conn: Long,
        buf: Long,
        bufLen: Int,
    ): Int

    /**
     * Receive one DATAGRAM into [outBuf]. Datagrams have no fin bit.
     */
    fun connDgramRecv(
        conn: Long,
        outBuf: Long,
        outBufLen: Int,
    ): StreamRecvResult

    /** True if at least one DATAGRAM is queued for recv. */
    fun hasReadableDgram(conn: Long): Boolean

    /** Largest writable DATAGRAM length. */
    fun connDgramMaxWritableLen(conn: Long): MaxDatagramSize

    /**
     * Plain state queries on the handle; they take no buffers and allocate nothing.
     */
    fun connIsEstablished(conn: Long): Boolean

    fun connIsClosed(conn: Long): Boolean

    fun connIsTimedOut(conn: Long): Boolean

    /**
     * Installs a saved session from seedAddr before the handshake; the Int result is the quiche
     * status code.
     */
    fun connSetSession(
        conn: Long,
        seedAddr: Long,
        len: Int,
    ): Int

    /**
     * Copies at most outLen bytes of session state into outAddr; the result is the byte count or a
     * negative error.
     */
    fun connSession(
        conn: Long,
        outAddr: Long,
        outLen: Int,
    ): Int

    fun connIsResumed(conn: Long): Boolean

    fun connIsInEarlyData(conn: Long): Boolean

    /**
     * Reports why early data was or was not used, as an integer code.
     */
    fun connEarlyDataReason(conn: Long): Int

    /**
     * Pins the calling thread's quiche virtual clock to [nanos]. No-op by
     * default.
     */
    fun setThreadVirtualTimeNanos(nanos: Long) {}

    /** Releases the clock pinned by [setThreadVirtualTimeNanos]. No-op by default. */
    fun clearThreadVirtualTime() {}

    /**
     * Null means no timer is armed; when the duration elapses, call connOnTimeout.
     */
    fun connTimeout(conn: Long): Duration?

    fun connOnTimeout(conn: Long)

    /**
     * Returns a status code; the interface does not itself queue any packet.
     */
    fun connSendAckEliciting(conn: Long): Int

    /**
     * The QuicError supplies the code and reason sent to the peer.
     */
    fun connClose(
        conn: Long,
        error: QuicError,
    ): Int

    /** Fill [outBuf] with the peer cert chain. Returns the byte count written. */
    fun connPeerCert(
        conn: Long,
        outBuf: Long,
        outBufLen: Int,
    ): Int

    /**
     * Fill [outBuf] with the negotiated ALPN protocol bytes. Returns the byte
     * count written, or 0 when no protocol was negotiated.
     *
     * Default impl returns 0.
     */
    fun connApplicationProto(
        conn: Long,
        outBuf: Long,
        outBufLen: Int,
    ): Int = 0

    /** Fill [outBuf] with the connection trace-id ASCII bytes. Returns byte count. */
    fun connTraceId(
        conn: Long,
        outBuf: Long,
        outBufLen: Int,
    ): Int = 0

    /**
     * Fill [outBuf] with the connection's source id bytes. Returns the byte
     * count written.
     */
    fun connSourceId(
        conn: Long,
        outBuf: Long,
        outBufLen: Int,
    ): Int = 0

    /**
     * The error and stats getters default to null, so callers must handle a missing value from
     * backends that lack them.
     */
    fun connPeerError(conn: Long): QuicError? = null

    fun connLocalError(conn: Long): QuicError? = null

    fun connStats(conn: Long): QuicConnStats? = null

    /**
     * index selects the path; null covers both an unsupported backend and a missing path.
     */
    fun connPathStats(
        conn: Long,
        index: Long,
    ): QuicPathStats? = null

    /**
     * Has no default, so every backend must supply it.
     */
    fun connPeerTransportParams(conn: Long): PeerTransportParams

    /**
     * The keylog and qlog hooks default to false or no-op, so a false return means the feature is
     * off as well as that it failed.
     */
    fun connSetQlogPath(
        conn: Long,
        path: String,
        title: String,
        desc: String,
    ): Boolean = false

    fun configLogKeys(config: Long) {}

    fun connSetKeylogPath(
        conn: Long,
        path: String,
    ): Boolean = false

    /**
     * Probe a candidate (local, peer) socket pair for path validation.
     * Returns a [ProbeOutcome].
     */
    fun connProbePath(
        conn: Long,
        localAddr: Long,
        localAddrLen: Int,
        peerAddr: Long,
        peerAddrLen: Int,
    ): ProbeOutcome

    /**
     * seqOut is a native address that receives the new SCID sequence number; the Int result is the
     * status.
     */
    fun connNewScid(
        conn: Long,
        scidAddr: Long,
        scidLen: Int,
        resetTokenAddr: Long,
        retireIfNeeded: Boolean,
        seqOut: Long,
    ): Int

    /**
     * Unlike connMigrateSource, this changes both endpoints and returns a structured outcome
     * instead of a status code.
     */
    fun connMigrate(
        conn: Long,
        localAddr: Long,
        localAddrLen: Int,
        peerAddr: Long,
        peerAddrLen: Int,
    ): MigrateOutcome

    /**
     * Switches only the local address; seqOut receives the DCID sequence number that is used.
     */
    fun connMigrateSource(
        conn: Long,
        localAddr: Long,
        localAddrLen: Int,
        seqOut: Long,
    ): Int

    /**
     * Check this before migrating, since each new path consumes a spare peer connection id.
     */
    fun connAvailableDcids(conn: Long): Long

    fun connRetireDcid(
        conn: Long,
        dcidSeq: Long,
    ): Int

    /**
     * The number of new SCIDs that can still be issued within the peer's
     * active_connection_id_limit.
     */
    fun connScidsLeft(conn: Long): Long

    /**
     * Count of retired SCIDs awaiting drain.
     *
     * Default returns 0.
     */
    fun connRetiredScids(conn: Long): Int = 0

    /**
     * Drain up to [maxIds] retired SCIDs into the off-heap [outBuf].
     * Returns the number actually written.
     *
     * Default returns 0.
     */
    fun connDrainRetiredScids(conn: Long, outBuf: Long, maxIds: Int): Int = 0

    /**
     * Count of active SCIDs.
     *
     * Default returns 0.
     */
    fun connActiveScids(conn: Long): Int = 0

    /** Read up to [maxIds] source ids into [outBuffer]. Returns the count written. */
    fun connReadSourceIds(conn: Long, outBuffer: Long, maxIds: Int): Int = 0

    /**
     * Pop the next path-event off [conn]. Returns one of
     * [QuichePathEventType], or null if the event queue is empty.
     */
    fun connPathEventNext(
        conn: Long,
        localAddrOut: Long,
        localAddrLenOut: Long,
        peerAddrOut: Long,
        peerAddrLenOut: Long,
    ): QuichePathEventType?

    fun configLoadCertChainFromPemFile(
        config: Long,
        pathAddr: Long,
    ): Int

    /**
     * pathAddr is a native address of the file path string; the result is the quiche status code.
     */
    fun configLoadPrivKeyFromPemFile(
        config: Long,
        pathAddr: Long,
    ): Int

    fun configLoadVerifyLocationsFromFile(
        config: Long,
        pathAddr: Long,
    ): Int

    /**
     * The LenInOut arguments hold native ints that give each buffer's capacity on input and
     * receive the parsed length on output.
     */
    fun headerInfo(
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
    ): Int

    /**
     * Server-side counterpart of connect; odcid is the original destination id.
     */
    fun accept(
        scidAddr: Long,
        scidLen: Int,
        odcidAddr: Long,
        odcidLen: Int,
        localAddrAddr: Long,
        localAddrLen: Int,
        peerAddrAddr: Long,
        peerAddrLen: Int,
        config: Long,
    ): Long

    /**
     * Writes a Version Negotiation packet into outBuf and returns its length or a negative error.
     */
    fun negotiateVersion(
        scidAddr: Long,
        scidLen: Int,
        dcidAddr: Long,
        dcidLen: Int,
        outBuf: Long,
        outLen: Int,
    ): Int

    /**
     * Returns an iterator handle for use with streamIterNext; it must be released with
     * streamIterFree.
     */
    fun connReadable(conn: Long): Long

    fun connWritable(conn: Long): Long

    /**
     * Advances the iterator and returns the next stream id, or null if
     * iteration is done.
     */
    fun streamIterNext(iter: Long): QuicStreamId?

    /** Frees the iterator. */
    fun streamIterFree(iter: Long)

    /**
     * Allocates a handle for connRecv that must be freed with recvInfoFree; both sockaddrs are
     * native addresses.
     */
    fun recvInfoNew(
        fromAddr: Long,
        fromAddrLen: Int,
        toAddr: Long,
        toAddrLen: Int,
    ): Long

    /**
     * Free this only after connRecv has returned, since connRecv reads the handle.
     */
    fun recvInfoFree(recvInfo: Long)

    /** Allocate a `quiche_send_info`. */
    fun sendInfoNew(): Long

    /** Free a `quiche_send_info`. */
    fun sendInfoFree(sendInfo: Long)

    /** Read the to-address from a `quiche_send_info`. */
    fun sendInfoToAddr(sendInfo: Long): Long

    /** Read the to-address length from a `quiche_send_info`. */
    fun sendInfoToAddrLen(sendInfo: Long): Int

    /** Read the from-address from a `quiche_send_info`. */
    fun sendInfoFromAddr(sendInfo: Long): Long

    /** Read the from-address length from a `quiche_send_info`. */
    fun sendInfoFromAddrLen(sendInfo: Long): Int

    /** Read the sockaddr family (`AF_INET` or `AF_INET6`). */
    fun sockAddrFamily(addr: Long): Int

    /** Read the sockaddr port. */
    fun sockAddrPort(addr: Long): Int

    /** Read the IPv4 address of a `sockaddr_in`. */
    fun sockAddrV4(addr: Long): Long

    /** Read the high half of the 16-byte `sockaddr_in6` address. */
    fun sockAddrV6Hi(addr: Long): Long

    /** Read the low half of the 16-byte `sockaddr_in6` address. */
    fun sockAddrV6Lo(addr: Long): Long
}
