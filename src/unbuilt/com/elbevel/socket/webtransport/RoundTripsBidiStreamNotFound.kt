package com.elbevel.socket.webtransport

import com.elbevel.socket.http3.Http3ServerExchange

// Plain HTTP/3 requests are answered with 404.
internal suspend fun roundTripsBidiStreamNotFound(exchange: Http3ServerExchange) {
    exchange.response.send(404)
}
