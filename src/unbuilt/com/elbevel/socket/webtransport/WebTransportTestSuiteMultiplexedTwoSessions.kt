/*
 * Builds server handler lambdas for a two-session multiplexed test, so WebTransport session
 * traffic is echoed while ordinary HTTP/3 requests get 404.
 */
package com.elbevel.socket.webtransport

import com.elbevel.socket.http3.Http3ServerExchange
import com.elbevel.socket.http3.WebTransportServerExchange

/**
 * Only the first bidirectional stream of each session is echoed.
 */
internal fun multiplexedTwoSessionsEchoHandler(): suspend (WebTransportServerExchange) -> Unit =
    { exchange -> exchange.echoFirstBidiStream() }

internal fun multiplexedTwoSessionsNotFoundHandler(): suspend (Http3ServerExchange) -> Unit =
    { exchange -> exchange.response.send(404u) }
