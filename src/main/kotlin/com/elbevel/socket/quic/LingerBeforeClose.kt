package com.elbevel.socket.quic

import kotlin.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits for [driver] to reach [QuicConnectionState.Closed], giving up after [linger].
 */
internal suspend fun lingerBeforeClose(
    driver: QuicheDriver,
    linger: Duration,
): QuicConnectionState? =
    withTimeoutOrNull(linger) { driver.state.first { state -> state is QuicConnectionState.Closed } }
