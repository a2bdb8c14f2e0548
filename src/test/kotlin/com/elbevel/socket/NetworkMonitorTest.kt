/*
 * Tests the network monitors: the process-wide default and its reset, a polling monitor fed by a
 * stubbed availability check, the real interface list, and scripted monitors played under virtual
 * time. Each observation carries a sequence number, and a jump in the numbers shows that states
 * were dropped. Scripts play in the test's background scope, so advanceTimeBy decides when
 * scripted states appear.
 */
package com.elbevel.socket

import com.elbevel.socket.InternetAccess.Observed.Confirmed
import com.elbevel.socket.InternetAccess.Observed.Pending
import com.elbevel.socket.NetworkObservation.Sequenced
import com.elbevel.socket.NetworkState.Offline
import com.elbevel.socket.NetworkState.Unknown
import com.elbevel.socket.transport.NetworkId
import com.elbevel.socket.transport.NetworkKind
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.ZERO
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import org.junit.Test

/** N1-N4: process default, polling, interfaces, scripted playback. */
class NetworkMonitorTest {
    private val routable = NetworkState.Routable(NetworkId.Unidentified, InternetAccess.Unobserved)
    private fun wifi(access: InternetAccess) = NetworkState.Routable(NetworkId.Link(NetworkKind.Wifi, 1L), access)
    /**
     * Pairs a state with a sequence value, so expected observation lists can be written as
     * literals.
     */
    private fun seq(state: NetworkState, n: Long) = Sequenced(state, ObservationSequence(n))

    @Test
    fun processDefaultIsTheInstalledMonitorElseOnePlatformMonitor() {
        val always = NetworkMonitor.alwaysAvailable
        assertEquals(routable, always.state.value)
        assertEquals(MonitorCapability(MonitorMechanism.Static, ReachResolution.Asserted), always.capability)
        NetworkMonitor.installProcessDefault(always)
        assertSame(always, NetworkMonitor.processDefault())
        // After the reset, processDefault builds a polling monitor and must return that same
        // instance on the next call.
        NetworkMonitor.resetProcessDefaultForTesting()
        val platform = assertIs<PollingNetworkMonitor>(NetworkMonitor.processDefault())
        assertSame(platform, NetworkMonitor.processDefault())
    }

    @Test
    fun pollingMapsEachCheckAndStopsOnClose() = runBlocking {
        val (gate, calls) = CountDownLatch(1) to AtomicInteger()
        val answer = AtomicReference(NetworkAvailability.AVAILABLE)
        // The check blocks on the latch, so the initial state can be asserted as Unknown before
        // any answer is mapped. The counter lets the test see whether polling continues after
        // close.
        val monitor = PollingNetworkMonitor(10.milliseconds) { gate.await(); calls.incrementAndGet(); answer.get() }
        assertEquals(Unknown, monitor.state.value)
        gate.countDown()
        withTimeout(5.seconds) { monitor.state.first { it == routable } }
        answer.set(NetworkAvailability.UNAVAILABLE)
        withTimeout(5.seconds) { monitor.state.first { it == Offline } }
        monitor.close()
        // The first delay lets any check already in progress finish. After that, the call count
        // must stay the same across the next 100 ms.
        delay(50)
        val settled = calls.get()
        delay(100)
        assertEquals(settled, calls.get())
        val real = PollingNetworkMonitor()
        // The real monitor's verdict depends on the machine, so either routable or offline is
        // accepted.
        assertTrue(withTimeout(5.seconds) { real.state.first { it != Unknown } }.let { it == routable || it == Offline })
        real.close()
    }

    @Test
    fun interfacesIncludeLoopback() {
        val loopback = enumerateNetworkInterfaces().filter { it.isLoopback }
        assertTrue(loopback.any { it.isUp && "127.0.0.1" in it.addresses }, "$loopback")
    }

    @Test
    fun scriptPlaysUnderVirtualTimeWithItsGaps() = runTest {
        val script = networkMonitorScript {
            after(100.milliseconds) { state(wifi(Pending)); state(wifi(Confirmed)) }
            after(200.milliseconds) { state(Offline, droppedBefore = 2) }
        }
        val monitor = script.play(backgroundScope)
        val seen = mutableListOf<NetworkObservation>()
        backgroundScope.launch { monitor.observations.toList(seen) }
        // At 150 ms only the first step has run. Both of its states were set, so the later one,
        // Confirmed, is current.
        advanceTimeBy(150.milliseconds)
        assertEquals(wifi(Confirmed), monitor.state.value)
        advanceTimeBy(5.seconds)
        // Sequence 0 is the initial Unknown. With droppedBefore = 2, Offline takes sequence 5
        // instead of 3, so droppedSince reports 2 missing states and the count reaches 5.
        val expected = listOf(seq(Unknown, 0), seq(wifi(Pending), 1), seq(wifi(Confirmed), 2), seq(Offline, 5))
        assertEquals<List<NetworkObservation>>(expected, seen)
        assertEquals(2L, expected[3].sequence.droppedSince(expected[2].sequence))
        assertEquals(5L, monitor.observationCount.value)
        assertEquals(Offline, monitor.state.value)
        assertEquals(script.capability, monitor.capability)
        // A new subscriber's first observation is the latest one.
        assertEquals(expected.last(), monitor.observations.first())
    }

    @Test
    fun aSlowSubscriberSeesTheOverflowAsAGap() = runTest {
        val monitor = networkMonitorScript { after(1.seconds) { repeat(70) { state(Offline) } } }.play(backgroundScope)
        val seen = mutableListOf<NetworkObservation>()
        backgroundScope.launch { monitor.observations.toList(seen) }
        advanceTimeBy(5.seconds)
        // All 70 states are emitted in one step. The collector sees sequence 0 and then 7 through
        // 70, so 1 to 6 were lost to overflow, and it can tell from the jump in sequence numbers.
        assertEquals(listOf(0L) + (7L..70L), seen.map { (it as Sequenced).sequence.value })
        assertEquals(70L, monitor.observationCount.value)
    }

    @Test
    fun steadyHoldsAndCloseStopsPlayback() = runTest {
        assertEquals(seq(routable, 0), NetworkMonitorScript.steady().play(backgroundScope).observations.first())
        val monitor = networkMonitorScript {
            after(1.seconds) { state(Offline) }
            stateAt(2.seconds, wifi(Pending))
        }.play(backgroundScope)
        advanceTimeBy(1500.milliseconds)
        // Closing at 1.5 s falls after the Offline step at 1 s and before the 2 s step. The state
        // therefore stays Offline and the observation count stays at 1.
        monitor.close()
        advanceTimeBy(5.seconds)
        assertEquals(Offline, monitor.state.value)
        assertEquals(1L, monitor.observationCount.value)
    }

    @Test
    fun invalidScriptsAreRejected() {
        // Each builder must throw IllegalArgumentException, and the index in the failure message
        // names any case that did not.
        listOf<() -> Any>(
            { networkMonitorScript { after(ZERO) { state(routable) } } },
            { networkMonitorScript(initialState = routable) {} },
            { networkMonitorScript(NetworkMonitor.alwaysAvailable.capability) { after(1.seconds) { state(Offline) } } },
            { networkMonitorScript { after(2.seconds) {}; stateAt(1.seconds, Offline) } },
            { networkMonitorScript { after((-1).milliseconds) {} } },
            { networkMonitorScript { after(ZERO) { state(Offline, droppedBefore = -1) } } },
        ).forEachIndexed { i, build -> assertFailsWith<IllegalArgumentException>("case $i") { build() } }
        // Boundaries that stay legal: a zero delay and stateAt on the running offset.
        assertEquals(ZERO, networkMonitorScript { after(ZERO) { state(Offline) }; stateAt(ZERO, Unknown) }.duration)
    }
}
