package com.elbevel.socket.quic

import com.elbevel.socket.udp.MultiplexedProtocol
import kotlinx.coroutines.channels.Channel

/**
 * Suspends until the next non-QUIC protocol event is delivered to [seen].
 */
internal suspend fun sharedPortReceiveSeen(seen: Channel<MultiplexedProtocol.NonQuic>): MultiplexedProtocol.NonQuic =
    seen.receive()
