package com.elbevel.socket.quic

@JvmInline
@Suppress("UNUSED")
internal value class QuicheSendInfo(
    val handle: Long,
) {
    /**
     * Zero is rejected at construction, the same rule as in QuicheRecvInfo.
     */
    init {
        // A zero handle would otherwise only surface later as a crash in native code.
        require(handle != 0L) { "QuicheSendInfo handle must not be null" }
    }
}
