/*
 * Checks the Android mapping functions as plain calls, with no Android runtime. It covers how
 * capability flags become a state or a network id, which network updates the monitor accepts, and
 * that the default monitor falls back to polling when no Android context is installed.
 */
package com.elbevel.socket

import com.elbevel.socket.transport.NetworkId
import com.elbevel.socket.transport.NetworkKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Plain JVM: the pure Android mapping rules, and the default monitor without an installed context. */
class AndroidNetworkRulesTest {
    private val id = NetworkId.Link(NetworkKind.Wifi, 1L)

    private fun state(captive: Boolean = false, notSuspended: Boolean = true, blocked: Boolean = false) =
        androidNetworkState(id, hasInternet = true, hasValidated = true, captive, notSuspended, blocked)

    private fun blocked(reason: BlockReason) = NetworkState.Routable(id, InternetAccess.Observed.Blocked(reason))

    @Test
    fun stateRules() {
        // When the network is both captive and suspended, the expected reason is CaptivePortal, so
        // a captive portal takes precedence over suspension. A blocked network is expected to
        // report Suspended as well.
        assertEquals(blocked(BlockReason.CaptivePortal), state(captive = true, notSuspended = false))
        assertEquals(blocked(BlockReason.Suspended), state(notSuspended = false))
        assertEquals(blocked(BlockReason.Suspended), state(blocked = true))
    }

    @Test
    fun idRules() {
        assertEquals(
            NetworkId.Link(NetworkKind.Vpn(setOf(NetworkKind.Wifi)), 5L),
            androidNetworkId(hasWifi = true, hasCellular = false, hasEthernet = false, hasVpn = true, handle = 5L),
        )
        assertEquals(NetworkId.Unidentified, androidNetworkId(false, false, false, false, 5L))
    }

    @Test
    fun updatesForAnUntrackedNetworkAreRefused() {
        // Only the candidate whose handle matches the tracked handle (3) is accepted, even though
        // the active handle is 1.
        assertFalse(acceptsNetworkUpdate(false, candidateHandle = 2L, activeHandle = 1L, trackedHandle = 3L))
        assertTrue(acceptsNetworkUpdate(false, candidateHandle = 3L, activeHandle = 1L, trackedHandle = 3L))
    }

    @Test
    fun defaultWithoutAnInstalledContextPolls() {
        val monitor = NetworkMonitor.default()
        monitor.close()
        assertIs<PollingNetworkMonitor>(monitor)
    }
}
