package com.elbevel.socket.quic

import com.elbevel.buffer.flow.DatagramReadResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.Channel

/**
 * Forwards datagrams from the shared socket into [inbound].
 *
 * A failed receive is retried unless the server is [SharedQuicheServer.closed]. The terminal
 * [DatagramReadResult.Closed] sentinel is forwarded and ends the feed. [inbound] is closed
 * whenever the reader stops; cancellation ends the reader quietly.
 */
internal suspend fun SharedQuicheServer.readDatagrams(inbound: Channel<DatagramReadResult>) {
    try {
        while (true) {
            val r =
                try {
                    channel.receive()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown before the general catch, so a cancelled receive
                    // ends the reader instead of being retried.
                    throw e
                } catch (e: Exception) {
                    // A receive failure after the server has closed ends the loop; any other
                    // failure is retried.
                    if (closed) break
                    continue
                }
            inbound.send(r)
            // The Closed sentinel is forwarded first so the consumer sees the end before inbound
            // closes.
            if (r is DatagramReadResult.Closed) break
        }
        inbound.close()
    } catch (e: CancellationException) {
        inbound.close()
    } catch (e: Throwable) {
        // Other throwables still close inbound so the consumer is not left waiting, then
        // propagate.
        inbound.close()
        throw e
    }
}
