package com.elbevel.socket.quic

/**
 * Signals that the connection attempt should be retried.
 */
internal class RetryConnectionException : Exception()
