/*
 * Client side of an echo check: connects to the given server's port, sends a fixed string on a new
 * stream, and reports the reply through echoResult.
 */
package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.seconds

private class EchoClientBlock(
    private val quicServer: QuicServer,
    private val suite: QuicServerTestSuite,
    private val echoResult: CompletableDeferred<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        withQuicConnection(
            host = "localhost",
            port = quicServer.port,
            options = suite.testQuicOptions,
            timeout = 10.seconds,
        ) {
            val stream = openStream()
            // Eleven bytes holds "hello quic!" exactly in UTF-8, since each of its characters is
            // ASCII.
            val sendBuf =
                BufferFactory.deterministic().allocate(11).apply {
                    writeString("hello quic!", Charset.UTF8)
                    // Switches the buffer from writing to reading, so the written bytes can be
                    // read out for sending.
                    resetForRead()
                }
            stream.write(sendBuf, 5.seconds)
            val response =
                stream.read(5.seconds) { buf ->
                    buf.readString(buf.remaining(), Charset.UTF8)
                }
            // Any read result other than Data completes echoResult with "no_data", so a missing
            // reply still completes the deferred.
            if (response is ScopedRead.Data) {
                echoResult.complete(response.value)
            } else {
                echoResult.complete("no_data")
            }
            stream.close()
        }
    }
}
