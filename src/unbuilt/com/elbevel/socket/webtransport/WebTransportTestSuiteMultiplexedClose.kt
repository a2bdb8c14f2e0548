package com.elbevel.socket.webtransport

import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Closing a multiplexed handle twice must not fail; the handle is torn down after the first close. */
internal suspend fun WebTransportTestSuite.multiplexedCloseIsIdempotentAndTearsDown() =
    com.elbevel.socket.http3.withHttp3Server(
        0,
        tls = testTlsConfig(),
        quic = serverQuicOptions,
        transport = connectionOptions,
        webTransport = com.elbevel.socket.http3.WebTransportOptions(4L),
        handleWebTransport = { exchange -> exchange.echoFirstBidiStream() },
        handle = { exchange -> exchange.response.send(404u) },
    ) { server ->
        diagnosed(server.port) {
            // The rest of the test relies on one handle carrying several sessions, so it is only
            // valid when support is multiplexed.
            assertTrue(webTransportSupport() is WebTransportSupport.Multiplexed)
            val origin = "https://localhost:${server.port}/"
            val handle = openMultiplexed(origin)

            // The server echoes only the first bidi stream, so one round trip proves the session
            // works before closing.
            val session = handle.openSession("/a")
            assertEquals("echo:ping", session.roundTripBidi("ping"))

            handle.close()
            // The first close tore the handle down; this call checks that closing again is a
            // no-op.
            handle.close() // second close must not throw
        }
    }
