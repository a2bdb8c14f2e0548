package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import java.io.File

/**
 * A `quiche_config` carrying [quicOptions]: ALPN, idle timeout, flow-control credit, migration,
 * DATAGRAM and early data; for a server also its [tls] identity and session-ticket key. The caller
 * frees it with [QuicheApi.configFree].
 */
internal fun buildQuicheConfig(
    api: QuicheApi,
    quicOptions: QuicOptions,
    tls: QuicTlsConfig?,
    bufferFactory: BufferFactory,
): QuicConfigHandle {
    // The version passed is the only one quiche is asked to speak on this config.
    val cfg = api.configNew(QUIC_VERSION_1)
    // Zero is quiche's null handle; nothing has been allocated yet, so there is nothing to free.
    check(cfg != 0L) { "quiche refused to create a config" }
    try {
        val calls: QuicConfigCalls = CommonJvmQuicConfigCalls(api, cfg)
        calls.setMaxIdleTimeout(quicOptions.idleTimeout.inWholeMilliseconds)
        calls.setMaxRecvUdpPayloadSize(MAX_DATAGRAM_BYTES.toLong())
        calls.setMaxSendUdpPayloadSize(SendWindow.Full.bytes.toLong())
        calls.setInitialMaxData(quicOptions.maxData)
        calls.setInitialMaxStreamDataBidiLocal(quicOptions.maxStreamData)
        calls.setInitialMaxStreamDataBidiRemote(quicOptions.maxStreamData)
        calls.setInitialMaxStreamDataUni(quicOptions.maxStreamData)
        calls.setInitialMaxStreamsBidi(quicOptions.maxStreams)
        calls.setInitialMaxStreamsUni(quicOptions.maxStreams)
        calls.setDisableActiveMigration(!quicOptions.activeMigration)
        calls.setActiveConnectionIdLimit(ACTIVE_CONNECTION_IDS)
        // A server verifies no client certificate; a client checks the server's unless told not to.
        calls.verifyPeer(tls == null && quicOptions.verifyPeer)
        if (quicOptions.datagrams) calls.enableDgram(DATAGRAM_QUEUE, DATAGRAM_QUEUE)
        if (quicOptions.earlyData) calls.enableEarlyData()
        if (quicOptions.trace?.trafficSecretsFile != null) calls.logKeys()
        // ALPN goes to quiche in wire form: each protocol is one length byte and then its bytes.
        // For example, ["h3"] becomes 02 'h' '3'. This is why each name must be 1..255 bytes long.
        val alpn = quicOptions.alpn.flatMap { protocol ->
            val bytes = protocol.toByteArray(Charsets.US_ASCII)
            require(bytes.size in 1..255) { "ALPN protocol '$protocol' must be 1..255 bytes" }
            listOf(bytes.size.toByte()) + bytes.toList()
        }.toByteArray()
        withNative(bufferFactory, alpn) { address ->
            check(api.configSetApplicationProtos(cfg, address, alpn.size) == 0) { "quiche refused the ALPN list ${quicOptions.alpn}" }
        }
        if (tls != null) {
            loadPem(api, cfg, bufferFactory, "quic-cert", tls.certificateChainPem, api::configLoadCertChainFromPemFile)
            loadPem(api, cfg, bufferFactory, "quic-key", tls.privateKeyPem, api::configLoadPrivKeyFromPemFile)
            val keys = quicOptions.sessionTicketKeys
            if (keys is QuicSessionTicketKeys.Shared) {
                // The whole remaining key material is passed, not just a prefix of it.
                val material = keys.material().let { it.readByteArray(it.remaining()) }
                withNative(bufferFactory, material) { address ->
                    check(api.configSetTicketKey(cfg, address, material.size) == 0) { "quiche refused the session-ticket key" }
                }
            }
        }
        return cfg
    } catch (e: Throwable) {
        api.configFree(cfg)
        throw e
    }
}

/** Hands quiche [pem] through an owner-only temp file, deleted once loaded. */
private fun loadPem(
    api: QuicheApi,
    cfg: QuicConfigHandle,
    bufferFactory: BufferFactory,
    prefix: String,
    pem: String,
    load: (Long, Long) -> Int,
) {
    val file: File = createOwnerOnlyTempFile(prefix)
    try {
        file.writeText(pem)
        // quiche takes a C path, so a NUL byte is appended.
        withNative(bufferFactory, file.absolutePath.toByteArray() + 0) { path ->
            check(load(cfg, path) == 0) { "quiche could not load the $prefix PEM" }
        }
    } finally {
        // The PEM file is deleted whether the load succeeded or threw, so the key does not stay on
        // disk.
        file.delete()
    }
}

/** Runs [block] with [bytes] copied into native memory at the address it is given. */
internal inline fun <T> withNative(bufferFactory: BufferFactory, bytes: ByteArray, block: (Long) -> T): T {
    val buffer = bufferFactory.nativeCopy(bytes)
    try {
        return block(buffer.driverOwnedNativeAddress())
    } finally {
        buffer.freeNativeMemory()
    }
}

/**
 * Connection ids the peer may hold at once, and paths quiche keeps: a client moves off a path onto a
 * spare id, and quiche never drops the old path, which takes the fresh id the peer sends for the
 * retired one. So a connection can move this many times less one.
 */
private const val ACTIVE_CONNECTION_IDS = 8L

/** DATAGRAM frames queued in each direction. */
private const val DATAGRAM_QUEUE = 1024L
