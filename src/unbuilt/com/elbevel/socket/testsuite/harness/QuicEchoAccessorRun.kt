/*
 * Checks that the harness's quic-echo accessor matches the manifest entry, then opens a QUIC
 * connection to that endpoint and runs one stream echo inside it.
 */
package com.elbevel.socket.testsuite.harness

import com.elbevel.socket.quic.QuicOptions
import com.elbevel.socket.quic.scaled
import com.elbevel.socket.quic.withQuicConnection
import kotlin.collections.listOf
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

/**
 * Body of [NetworkHarnessTestSuite.quicEchoAccessorStreamRoundTrips]:
 * checks the [NetworkHarnessScope.quicEcho] accessor against the manifest,
 * then opens a QUIC connection and runs a single echo round-trip.
 */
@Suppress("detekt:CyclomaticComplexMethod")
internal suspend fun NetworkHarnessScope.quicEchoAccessorRun() {
    val ep = manifest.scenarioOrNull("quic-echo")
    // A missing scenario returns normally, so the test passes instead of failing.
    if (ep == null) {
        println("[NetworkHarnessTestSuite] quic-echo absent \u2014 quicEchoAccessor test skipped")
        return
    }

    val resolved = quicEcho()
    assertTrue(resolved == ep, "quicEcho() must resolve the manifest's quic-echo endpoint")

    val payload = "w6-quic-echo"
    // The handshake timeout is a fixed 10 seconds, while the connection timeout below is passed
    // through scaled.
    val options = QuicOptions(alpn = listOf("test"), handshakeTimeout = 10.seconds, verifyPeer = false)
    withQuicConnection(
        host = ep.host,
        port = ep.port,
        options = options,
        timeout = 10.seconds.scaled,
    ) {
        // Runs with the open connection's QuicScope as receiver.
        quicEchoStreamRoundTrip(payload)
    }
}
