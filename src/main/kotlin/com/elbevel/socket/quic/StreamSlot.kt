package com.elbevel.socket.quic

import com.elbevel.buffer.ReadBuffer
import kotlinx.coroutines.channels.Channel

internal class StreamSlot internal constructor(val id: Long) {
    /**
     * Conflated, so repeated signals collapse into one pending wakeup; a waiter re-checks state
     * rather than counting signals.
     */
    val dataSignal = Channel<Unit>(Channel.CONFLATED)
    val writableSignal = Channel<Unit>(Channel.CONFLATED)

    /**
     * Volatile so a stream end set by one thread is seen by readers on others.
     */
    @Volatile
    var end: StreamEnd = StreamEnd.Open

    /**
     * Per-stream inbound data backlog, unbounded so buffered stream data is never dropped.
     */
    val pendingData: Channel<ReadBuffer> = Channel(Channel.UNLIMITED)
}
