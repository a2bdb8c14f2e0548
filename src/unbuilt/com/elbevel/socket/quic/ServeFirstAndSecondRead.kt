package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlin.time.Duration.Companion.seconds

internal suspend fun QuicScope.serveFirstAndSecondRead(
    serverGotData: CompletableDeferred<String>,
    clientMayReset: CompletableDeferred<Unit>,
    serverSecondRead: CompletableDeferred<String?>,
) {
    val stream = acceptStream()
    // A non-data result still completes serverGotData, so the test fails on the "hello" assertion
    // instead of waiting out its timeout.
    when (val first = stream.read(5.seconds) { buffer -> buffer.readString(buffer.remaining()) }) {
        is ScopedRead.Data -> {
            serverGotData.complete(first.value)
        }

        else -> {
            serverGotData.complete("no_data:${first::class.simpleName}")
        }
    }

    // Signal the client that it may now reset its stream.
    clientMayReset.complete(Unit)

    // Report only the kind of result the second read produced.
    val second = stream.read(5.seconds) { buffer -> buffer.remaining() }
    // Only the result's class name is reported, so the assertion does not depend on the bytes or
    // error text.
    serverSecondRead.complete(second::class.simpleName)
    stream.close()
}
