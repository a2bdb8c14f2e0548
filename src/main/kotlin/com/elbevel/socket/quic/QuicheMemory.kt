package com.elbevel.socket.quic

/**
 * Native memory lent to quiche for the duration of a call.
 *
 * [Empty] stands for no memory at all; [Borrowed] carries a native address and
 * keeps the object that owns it reachable until [endBorrow].
 */
internal sealed interface QuicheMemory {
    /** `0L` for [Empty]. */
    val address: Long

    /**
     * Call once the native call using [address] has returned; before that the owner may be
     * collected and the memory freed.
     */
    fun endBorrow()

    data object Empty : QuicheMemory {
        override val address: Long = 0L

        override fun endBorrow() {}
    }

    /**
     * Lends [address], which points into memory held by [owner]. [endBorrow]
     * keeps [owner] reachable up to that point.
     */
    class Borrowed internal constructor(
        override val address: Long,
        private val owner: Any,
    ) : QuicheMemory {
        /**
         * Without this fence the owner could become unreachable right after [address] is read and
         * its memory could be freed.
         */
        override fun endBorrow() = reachabilityFence(owner)
    }
}
