/*
 * Asserts that the server's port is positive, failing the test otherwise.
 */
package com.elbevel.socket.quic

import kotlin.test.assertTrue

private fun QuicServer.assertServerPortBound() {
    assertTrue(port > 0)
}
