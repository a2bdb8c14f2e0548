package com.elbevel.socket.quic

import kotlinx.coroutines.channels.ChannelResult

/** The received command, or null when the channel yielded none. */
internal class QuicheDriverHoldFirstFlightResult : suspend (ChannelResult<QuicheCmd>) -> QuicheCmd? {
    /**
     * A closed or empty channel result becomes null instead of throwing.
     */
    override suspend fun invoke(result: ChannelResult<QuicheCmd>): QuicheCmd? = result.getOrNull()
}
