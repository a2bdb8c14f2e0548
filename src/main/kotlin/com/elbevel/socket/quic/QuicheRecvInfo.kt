package com.elbevel.socket.quic

/** A BORROW of a JVM long handle that points to a native struct. */
@JvmInline
internal value class QuicheRecvInfo(
    val handle: Long,
) {
    /**
     * Zero is rejected at construction.
     */
    init {
        // A zero handle would otherwise only surface later as a crash in native code.
        require(handle != 0L) { "QuicheRecvInfo handle must not be null" }
    }
}
