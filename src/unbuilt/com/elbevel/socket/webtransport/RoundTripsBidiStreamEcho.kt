package com.elbevel.socket.webtransport

import com.elbevel.socket.http3.WebTransportServerExchange

/**
 * Receive the first bidi stream on the session and echo it back.
 */
internal suspend fun WebTransportServerExchange.roundTripsBidiStreamEcho() {
    // Suspends until the session's first bidi stream arrives, then echoes it.
    echoFirstBidiStream()
}
