/*
 * Declares the quiche config setters that buildQuicheConfig calls, in turn, on one fresh config
 * handle to apply a connection's QuicOptions before that handle is returned or freed.
 */
package com.elbevel.socket.quic

/** A `quiche_config*` handle as [QuicheApi] takes it. */
internal typealias QuicConfigHandle = Long

/** The quiche config setters a connection's options are applied through. */
internal interface QuicConfigCalls {
    /**
     * Takes milliseconds, so the default 30-second idleTimeout arrives as 30000.
     */
    fun setMaxIdleTimeout(ms: Long)

    fun setMaxRecvUdpPayloadSize(size: Long)

    fun setMaxSendUdpPayloadSize(size: Long)

    fun setInitialMaxData(v: Long)

    fun setInitialMaxStreamDataBidiLocal(v: Long)

    fun setInitialMaxStreamDataBidiRemote(v: Long)

    fun setInitialMaxStreamDataUni(v: Long)

    fun setInitialMaxStreamsBidi(v: Long)

    fun setInitialMaxStreamsUni(v: Long)

    fun setMaxConnectionWindow(v: Long)

    fun setMaxStreamWindow(v: Long)

    /**
     * True turns active migration off, which is why buildQuicheConfig passes the negation of
     * activeMigration.
     */
    fun setDisableActiveMigration(v: Boolean)

    fun setActiveConnectionIdLimit(v: Long)

    /**
     * A server, which holds a TLS identity, always gets false here.
     */
    fun verifyPeer(v: Boolean)

    fun setCcAlgorithm(algo: Int)

    fun enableHystart(v: Boolean)

    fun setInitialCongestionWindowPackets(packets: Long)

    fun enablePacing(v: Boolean)

    fun setMaxPacingRate(v: Long)

    fun discoverPmtu(v: Boolean)

    fun enableEarlyData()

    fun grease(v: Boolean)

    fun enableDgram(recvQueueLen: Long, sendQueueLen: Long)

    fun logKeys()
}
