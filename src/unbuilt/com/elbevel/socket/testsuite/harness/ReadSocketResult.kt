package com.elbevel.socket.testsuite.harness

import com.elbevel.buffer.flow.ByteSource
import com.elbevel.data.readBuffer
import com.elbevel.socket.ClientToServerSocket
import com.elbevel.socket.quic.scaled
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.seconds

/**
 * Reads from [socket] and returns the [Throwable] thrown, or `null` if
 * the read produced a value.
 */
@Suppress("detekt:CyclomaticComplexMethod")
internal suspend fun CoroutineScope.readSocketResult(socket: ClientToServerSocket): Throwable? =
    try {
        // Upcast so the readBuffer extension on ByteSource applies to the socket.
        val source: ByteSource = socket
        source.readBuffer(timeout = 5.seconds.scaled)
        null
    } catch (t: Throwable) {
        // Any throwable, including a timeout, is returned for the caller to inspect.
        t
    }
