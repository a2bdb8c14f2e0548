/*
 * Checks each NetworkState rule by applying it to a fixed list of eight states and joining the
 * answers into a string of 1s and 0s, one character per state in list order, so each expected
 * string reads as one row of a truth table. A second test scripts a network monitor and checks
 * which network ids pathChanges emits.
 */
package com.elbevel.socket

import com.elbevel.socket.InternetAccess.Observed.Blocked
import com.elbevel.socket.InternetAccess.Observed.Confirmed
import com.elbevel.socket.InternetAccess.Observed.Pending
import com.elbevel.socket.NetworkState.Offline
import com.elbevel.socket.NetworkState.Unknown
import com.elbevel.socket.transport.NetworkId
import com.elbevel.socket.transport.NetworkKind
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Test

/** N5: each NetworkState rule over one row of representative states. */
class NetworkStateRulesTest {
    private val a = NetworkId.Link(NetworkKind.Wifi, 1L)
    private val b = NetworkId.Link(NetworkKind.Cellular, 2L)
    private fun routable(access: InternetAccess, id: NetworkId = a) = NetworkState.Routable(id, access)
    /**
     * Order matters because each row string indexes into this list: 0 Unknown, 1 Offline, 2
     * LinkLocal, 3 Unobserved, 4 Pending, 5 Confirmed, 6 CaptivePortal block, 7 Suspended block.
     * Reordering or adding a state means rewriting every expected row.
     */
    private val states = listOf(
        Unknown, Offline, NetworkState.LinkLocal(a), routable(InternetAccess.Unobserved), routable(Pending),
        routable(Confirmed), routable(Blocked(BlockReason.CaptivePortal)), routable(Blocked(BlockReason.Suspended)),
    )

    /**
     * Gives "1" where the rule holds and "0" where it does not, so a failure message shows exactly
     * which state changed.
     */
    private fun row(rule: (NetworkState) -> Boolean) = states.joinToString("") { if (rule(it)) "1" else "0" }

    @Test
    fun rulesOverEveryState() {
        // For example, RouteAndInternet's "11101111" has its only 0 at index 3, so it rejects just
        // the routable state whose access is Unobserved.
        mapOf(
            ReachResolution.Asserted to "11111111",
            ReachResolution.RouteAndInternet to "11101111",
            ReachResolution.RouteOnly to "11110000",
            ReachResolution.LinkOnly to "11010000",
        ).forEach { (resolution, expected) -> assertEquals(expected, row(resolution::permits), "$resolution") }
        // True only at indices 3 to 5, the routable states that are not blocked; both Blocked
        // states give false.
        assertEquals("00011100", row { it.canRouteOffLink }, "canRouteOffLink")
        assertEquals("00111111", row { it.supportsLinkLocal }, "supportsLinkLocal")
        assertEquals("00000010", row { it.needsUserAction }, "needsUserAction")
        // True for Unknown, routable Pending and the Suspended block.
        assertEquals("10001001", row { it.isTransient }, "isTransient")
        // Unknown and Offline carry no link, so they report Unidentified, while the other six all
        // report network a.
        assertEquals(listOf(NetworkId.Unidentified, NetworkId.Unidentified) + List(6) { a }, states.map { it.networkId })
    }

    @Test
    fun pathChangesDropTheOpeningAndRepeats() = runTest {
        // Opens on Pending over a, then steps to Confirmed on a, Confirmed on b, Offline and
        // Unknown, each a second after the one before.
        val monitor = networkMonitorScript(initialState = routable(Pending)) {
            after(1.seconds) { state(routable(Confirmed)) }
            after(1.seconds) { state(routable(Confirmed, b)) }
            after(1.seconds) { state(Offline) }
            after(1.seconds) { state(Unknown) }
        }.play(backgroundScope)
        val paths = mutableListOf<NetworkId>()
        backgroundScope.launch { monitor.pathChanges().toList(paths) }
        // runTest's virtual time is used, and five seconds is past all four scripted steps.
        advanceTimeBy(5.seconds)
        // Trace: the opening id a is dropped, and Confirmed on a repeats a and is dropped. b is a
        // change, and Offline changes to Unidentified. Unknown is also Unidentified, so it repeats
        // and is dropped.
        assertEquals(listOf<NetworkId>(b, NetworkId.Unidentified), paths)
    }
}
