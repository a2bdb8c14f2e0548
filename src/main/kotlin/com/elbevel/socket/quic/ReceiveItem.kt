package com.elbevel.socket.quic

import com.elbevel.buffer.flow.DatagramReadResult

import kotlinx.coroutines.channels.ChannelResult

/**
 * A failed or closed receive maps to [readerDone], marking the reader as finished.
 */
internal fun receiveItem(
    result: ChannelResult<DatagramReadResult>,
    readerDone: Any,
): Any = result.getOrNull() ?: readerDone
