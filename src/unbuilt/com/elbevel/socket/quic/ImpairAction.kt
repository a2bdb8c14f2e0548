package com.elbevel.socket.quic

/**
 * What the [ImpairingProxy] does with one packet.
 */
sealed interface ImpairAction {
    /** Forward the packet unchanged, immediately. */
    data object Forward : ImpairAction

    /** Forward the packet twice. */
    data object ForwardTwice : ImpairAction

    /** Forward the packet after [delayMs]. */
    data class ForwardAfter(val delayMs: Long) : ImpairAction

    /** Drop the packet. */
    data object Drop : ImpairAction

    /**
     * Hold this packet and forward it AFTER the next one — a minimal, deterministic reorder.
     */
    data object HoldUntilNext : ImpairAction
}
