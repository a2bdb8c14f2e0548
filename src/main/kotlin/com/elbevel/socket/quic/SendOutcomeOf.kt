@file:JvmName("SendOutcomeKt")

package com.elbevel.socket.quic

import com.elbevel.socket.udp.DatagramSendError
import com.elbevel.socket.udp.DatagramSendException
import java.util.concurrent.CancellationException

/**
 * Maps a typed send failure ([DatagramSendException]) to [SendOutcome.Failed] carrying the
 * [DatagramSendError]; any other exception is an untyped transport failure and maps to
 * [DatagramSendError.Transport]. The call site stays exception-free.
 *
 * [CancellationException] (a [kotlin.coroutines.cancellation.CancellationException] is an
 * [Exception]) is rethrown first, not mapped to a failure, so cancellation always propagates.
 */
internal inline fun sendOutcomeOf(send: () -> Unit): SendOutcome =
    try {
        send()
        SendOutcome.Sent
    } catch (ce: CancellationException) {
        // Rethrown before the generic catch below, which would otherwise turn cancellation into a
        // Transport failure.
        throw ce
    } catch (typed: DatagramSendException) {
        // Checked ahead of the Exception catch so a typed error keeps its own DatagramSendError
        // instead of being wrapped as Transport.
        SendOutcome.Failed(typed.error)
    } catch (untyped: Exception) {
        // Only Exception is caught, so an Error thrown by send still propagates.
        SendOutcome.Failed(DatagramSendError.Transport(untyped))
    }
