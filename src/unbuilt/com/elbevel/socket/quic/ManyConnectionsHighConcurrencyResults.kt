/*
 * Runs one client round trip for index i. It opens a fresh connection to the server's port and
 * echoes "hi-conn-i" over one stream, which is closed before the reply is returned.
 */
package com.elbevel.socket.quic

import kotlin.time.Duration.Companion.seconds

/**
 * Returns the echoed string for one client connection.
 */
internal suspend fun QuicConcurrencySoakTestSuite.manyConnectionsHighConcurrencyResults(
    server: QuicServer,
    i: Int,
): String =
    withQuicConnection("127.0.0.1", server.port, options, timeout = 25.seconds.scaled) {
        val s = openStream()
        val r = echoExact(s, "hi-conn-$i")
        s.close()
        r
    }
