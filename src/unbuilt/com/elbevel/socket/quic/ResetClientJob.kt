package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.Charset
import com.elbevel.buffer.deterministic
import kotlinx.coroutines.CompletableDeferred
import kotlin.time.Duration.Companion.seconds

/**
 * Client side of a reset test: writes "hello" on one stream, resets it with code 0x10c once
 * allowed, then holds the connection open.
 */
internal suspend fun clientJob(
    server: QuicServer,
    suite: QuicServerTestSuite,
    clientMayReset: CompletableDeferred<Unit>,
    serverSecondRead: CompletableDeferred<String>,
) {
    // The ten-second wall timeout also covers both awaits below, so a deferred that is never
    // completed cannot keep this client running without limit.
    withQuicConnection(
        "localhost",
        server.port,
        suite.testQuicOptions,
        wallTimeout = 10.seconds,
    ) {
        // The write and the reset both target this one stream, so the reset aborts a stream that
        // has already carried data.
        val stream = openStream()
        // Flipped to read mode first so write sends the five bytes just written.
        stream.write(
            BufferFactory.deterministic().allocate(5).also {
                // "hello" is five ASCII bytes in UTF-8, so it fills the five-byte buffer exactly.
                it.writeString("hello", Charset.UTF8)
            }.also { it.resetForRead() },
            5.seconds,
        )
        // Hold off the reset until the test signals that it may happen
        clientMayReset.await()
        // Abort the stream with error code 0x10c
        stream.reset(0x10c)
        // Keep the connection open until the server's second read completes
        serverSecondRead.await()
    }
}
