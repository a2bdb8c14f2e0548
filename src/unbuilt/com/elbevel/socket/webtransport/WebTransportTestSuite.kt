/*
 * Two tests run against a bound Http3Server. One opens two single sessions and checks that each
 * echoes a bidirectional message, with the first closed between them. The other requires
 * multiplexed support, echoes once over a session opened on a held connection, and closes the
 * holder twice.
 */
package com.elbevel.socket.webtransport

import com.elbevel.socket.http3.Http3Server
import kotlin.test.assertEquals
import kotlin.test.assertTrue

private suspend fun WebTransportTestSuite.connectTwoSessionsAreDedicatedConnections(server: Http3Server) {
    diagnostics.mark("server bound; dialing first")
    val first = openSingleSession("https://localhost:${server.port}/wt")
    diagnostics.mark("first connected; dialing second")
    // If the second dial throws, the first session is closed before rethrowing, so it is not left
    // open.
    val second =
        try {
            openSingleSession("https://localhost:${server.port}/wt")
        } catch (e: Throwable) {
            first.close()
            throw e
        }
    try {
        // Each session round-trips independently, with the first one closed in between.
        assertEquals("echo:one", roundTripBidi(first, "one", diagnostics))
        diagnostics.mark("first round-trip ok; closing first")
        first.close()
        diagnostics.mark("first closed; round-tripping second")
        assertEquals("echo:two", roundTripBidi(second, "two", diagnostics))
        diagnostics.mark("both round-trips ok")
    } finally {
        diagnostics.mark("closing both")
        // This runs on every exit, so on the success path the first session receives a second
        // close call.
        first.close()
        second.close()
    }
}

private suspend fun WebTransportTestSuite.multiplexedCloseIsIdempotentAndTearsDown(server: Http3Server) {
    assertTrue(webTransportSupport() is WebTransportSupport.Multiplexed)
    val held = openMultiplexed("https://localhost:${server.port}/")
    try {
        val session = held.openSession("/a")
        assertEquals("echo:ping", roundTripBidi(session, "ping"))
        // Closing here, inside try, makes the close in finally the repeated call.
        held.close()
    } finally {
        held.close() // second call must be a no-op, not an error
    }
}
