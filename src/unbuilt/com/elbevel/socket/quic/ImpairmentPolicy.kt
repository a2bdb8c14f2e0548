package com.elbevel.socket.quic

/**
 * Decides the fate of each datagram from its [direction] and [index].
 */
fun interface ImpairmentPolicy {
    /**
     * Called once per datagram; the same inputs should give the same action so runs stay
     * reproducible.
     */
    fun actionFor(
        direction: ImpairDirection,
        index: Int,
    ): ImpairAction
}
