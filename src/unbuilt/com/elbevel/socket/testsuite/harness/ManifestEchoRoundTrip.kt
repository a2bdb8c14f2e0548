package com.elbevel.socket.testsuite.harness

import kotlin.test.assertTrue

/**
 * Sends [payload] through the scope's echo endpoint and asserts the reply starts with it.
 */
internal suspend fun NetworkHarnessTestSuite.manifestEchoRoundTrip(scope: NetworkHarnessScope, payload: String) {
    val echoed = scope.echo().let { echoRoundTrip(it, payload) }
    // Checks only the prefix, since the reply is one buffer read and may carry more bytes than
    // were sent.
    assertTrue(echoed.startsWith(payload), "expected echoed payload to start with '$payload', got '$echoed'")
}
