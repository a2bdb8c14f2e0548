package com.elbevel.socket.quic

/** Inline wrapper for a `quiche_conn*` native pointer. */
@JvmInline
internal value class QuicheConn(
    val handle: Long,
) {
    init {
        // A zero handle stands for a null pointer; refusing it here means every QuicheConn holds a
        // nonzero handle.
        require(handle != 0L) { "QuicheConn handle must not be null" }
    }
}
