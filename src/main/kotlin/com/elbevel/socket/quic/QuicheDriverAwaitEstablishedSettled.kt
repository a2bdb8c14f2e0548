/*
 * Suspending predicate, true for every state except Handshaking, closed ones included.
 */
package com.elbevel.socket.quic

internal class QuicheDriverAwaitEstablishedSettled : suspend (QuicConnectionState) -> Boolean {
    override suspend fun invoke(state: QuicConnectionState): Boolean = state !is QuicConnectionState.Handshaking
}
