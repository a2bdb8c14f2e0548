/*
 * Client side of a half-close exchange: sends ping, closes its sending direction, then reports the
 * reply through the deferred.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

internal suspend fun QuicScope.halfCloseClientConnection(echoResult: CompletableDeferred<String>) {
    val stream = openStream()

    // Four bytes hold the UTF-8 encoding of ping exactly.
    val sendBuf = BufferFactory.deterministic().allocate(4)
    sendBuf.writeString("ping", Charset.UTF8)
    sendBuf.resetForRead()
    stream.write(sendBuf, 5.seconds)

    stream.shutdownSend()

    delay(2.seconds)
    // A non-data result completes the deferred with its class name, so a mismatch shows why.
    when (val result = stream.read(5.seconds) { it.readResponseText() }) {
        is ScopedRead.Data -> echoResult.complete(result.value)
        else -> echoResult.complete("no_data:${result::class.simpleName}")
    }
    stream.close()
}
