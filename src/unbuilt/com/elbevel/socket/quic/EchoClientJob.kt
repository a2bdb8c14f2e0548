/*
 * Runs one echo round trip as a client: it connects to the server's port on localhost, sends a
 * fixed text on a new stream, and completes the deferred with the reply or a fallback.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/**
 * The client coroutine. Opens a stream, sends "hello quic!", and reports the
 * echoed reply (or "no_data") through [echoResult].
 */
internal suspend fun CoroutineScope.clientJob(
    server: QuicServer,
    clientOptions: QuicOptions,
    echoResult: CompletableDeferred<String>,
) {
    withQuicConnection("localhost", server.port, clientOptions, connectionTimeout = 10.seconds) {
        val stream = openStream()
        val payload = "hello quic!"
        // Sizing by character count works here because this ASCII payload encodes to one UTF-8
        // byte per character.
        val data = BufferFactory.deterministic().allocate(payload.length)
        data.writeString(payload, Charset.UTF8)
        data.resetForRead()
        stream.write(data, 5.seconds)
        // Decodes every remaining byte of the first read; any result other than Data completes
        // with the fallback.
        when (val r = stream.read(5.seconds) { buffer -> buffer.readString(buffer.remaining(), Charset.UTF8) }) {
            is ScopedRead.Data -> echoResult.complete(r.value)
            else -> echoResult.complete("no_data")
        }
        stream.close()
    }
}
