/*
 * Declares a private server extension whose body does nothing and returns Unit.
 */
package com.elbevel.socket.quic

private suspend fun QuicServer.serverCloseBlock() = Unit
