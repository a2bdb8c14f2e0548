/*
 * An extension on an HTTP/3 server exchange that sends status 404 on its response with no body
 * argument.
 */
package com.elbevel.socket.webtransport

import com.elbevel.socket.http3.Http3ServerExchange

/**
 * Plain HTTP/3 handler: respond `404`.
 */
internal suspend fun Http3ServerExchange.respondNotFound() {
    response.send(404)
}
