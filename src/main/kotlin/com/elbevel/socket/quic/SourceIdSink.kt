package com.elbevel.socket.quic

import com.elbevel.buffer.PlatformBuffer

/**
 * The write-only face of the source-id router.
 */
fun interface SourceIdSink {
    /** Makes the [count] source IDs held in [ids] the complete server-routable set. */
    fun replaceRoutes(ids: PlatformBuffer, count: Int)
}
