/*
 * Fails the test unless the server reports a positive port number.
 */
package com.elbevel.socket.quic

import kotlin.test.assertTrue

internal fun QuicServer.assertBindsToPort() {
    assertTrue(port > 0, "Server should bind to a real port")
}
