package com.elbevel.socket.quic

/**
 * A wake carries no payload: the received value is ignored and the [wake] marker is returned.
 */
internal fun wakeItem(wake: Any): Any = wake
