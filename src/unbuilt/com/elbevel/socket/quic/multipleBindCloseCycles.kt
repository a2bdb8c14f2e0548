/*
 * Runs ten empty server cycles one after another, each under its own two-second timeout.
 */
package com.elbevel.socket.quic

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeout

private suspend fun QuicServerLifecycleTestSuite.multipleBindCloseCycles() {
    repeat(10) { withTimeout(2.seconds) { bindCloseTimeoutBlock() } }
}
