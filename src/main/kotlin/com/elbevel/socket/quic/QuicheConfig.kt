package com.elbevel.socket.quic

/** Inline wrapper for a `quiche_config*` native pointer. */
@JvmInline
internal value class QuicheConfig(
    val handle: Long,
) {
    init {
        // A zero handle stands for a null native pointer, so it is rejected when the wrapper is
        // built.
        require(handle != 0L) { "QuicheConfig handle must not be null" }
    }
}
