/*
 * Applies transport, flow-control, congestion, datagram and TLS-related settings to the one quiche
 * config handle held for the object's lifetime. The class keeps no state beyond the two
 * references, so every setting builds up on that shared handle. Arguments pass through unchecked,
 * and their ranges and units are whatever the quiche bindings accept.
 */
package com.elbevel.socket.quic

/**
 * JVM implementation of [QuicConfigCalls]. Thin wrapper over [QuicheApi]'s
 * `config*` bindings — every method forwards to one quiche config call on
 * the wrapped config handle.
 */
internal class CommonJvmQuicConfigCalls(
    private val api: QuicheApi,
    private val cfg: QuicConfigHandle,
) : QuicConfigCalls {
    /**
     * The value is forwarded as milliseconds with no conversion or bounds check.
     */
    override fun setMaxIdleTimeout(ms: Long) {
        api.configSetMaxIdleTimeout(cfg, ms)
    }

    override fun setMaxRecvUdpPayloadSize(size: Long) {
        api.configSetMaxRecvUdpPayloadSize(cfg, size)
    }

    override fun setMaxSendUdpPayloadSize(size: Long) {
        api.configSetMaxSendUdpPayloadSize(cfg, size)
    }

    /**
     * This is the connection-wide limit. The three stream-data setters below set per-stream limits
     * for local bidirectional, remote bidirectional and unidirectional streams.
     */
    override fun setInitialMaxData(v: Long) {
        api.configSetInitialMaxData(cfg, v)
    }

    override fun setInitialMaxStreamDataBidiLocal(v: Long) {
        api.configSetInitialMaxStreamDataBidiLocal(cfg, v)
    }

    override fun setInitialMaxStreamDataBidiRemote(v: Long) {
        api.configSetInitialMaxStreamDataBidiRemote(cfg, v)
    }

    override fun setInitialMaxStreamDataUni(v: Long) {
        api.configSetInitialMaxStreamDataUni(cfg, v)
    }

    override fun setInitialMaxStreamsBidi(v: Long) {
        api.configSetInitialMaxStreamsBidi(cfg, v)
    }

    override fun setInitialMaxStreamsUni(v: Long) {
        api.configSetInitialMaxStreamsUni(cfg, v)
    }

    override fun setMaxConnectionWindow(v: Long) {
        api.configSetMaxConnectionWindow(cfg, v)
    }

    override fun setMaxStreamWindow(v: Long) {
        api.configSetMaxStreamWindow(cfg, v)
    }

    override fun setDisableActiveMigration(v: Boolean) {
        api.configSetDisableActiveMigration(cfg, v)
    }

    override fun setActiveConnectionIdLimit(v: Long) {
        api.configSetActiveConnectionIdLimit(cfg, v)
    }

    override fun verifyPeer(v: Boolean) {
        api.configVerifyPeer(cfg, v)
    }

    /**
     * The algorithm is an integer code forwarded unchanged; this class neither maps nor validates
     * it.
     */
    override fun setCcAlgorithm(algo: Int) {
        api.configSetCcAlgorithm(cfg, algo)
    }

    override fun enableHystart(v: Boolean) {
        api.configEnableHystart(cfg, v)
    }

    override fun setInitialCongestionWindowPackets(packets: Long) {
        api.configSetInitialCongestionWindowPackets(cfg, packets)
    }

    override fun enablePacing(v: Boolean) {
        api.configEnablePacing(cfg, v)
    }

    override fun setMaxPacingRate(v: Long) {
        api.configSetMaxPacingRate(cfg, v)
    }

    override fun discoverPmtu(v: Boolean) {
        api.configDiscoverPmtu(cfg, v)
    }

    /**
     * It takes no flag, so this wrapper can only turn early data on, never off.
     */
    override fun enableEarlyData() {
        api.configEnableEarlyData(cfg)
    }

    override fun grease(v: Boolean) {
        api.configGrease(cfg, v)
    }

    override fun enableDgram(
        recvQueueLen: Long,
        sendQueueLen: Long,
    ) {
        // It always passes enabled = true, so datagrams can be switched on here but not off; both
        // queue lengths go through as given.
        api.configEnableDgram(cfg, enabled = true, recvQueueLen = recvQueueLen, sendQueueLen = sendQueueLen)
    }

    /**
     * Like enableEarlyData, this takes no argument and can only switch key logging on.
     */
    override fun logKeys() {
        api.configLogKeys(cfg)
    }
}
