/*
 * Opens one stream in the QUIC scope and closes it at once, writing no data.
 */
package com.elbevel.socket.quic

suspend fun QuicScope.pinnedWrongCaAnchorStreamClose() {
    val stream = openStream()
    stream.close()
}
