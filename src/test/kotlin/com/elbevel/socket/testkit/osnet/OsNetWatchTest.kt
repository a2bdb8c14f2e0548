/*
 * Tests OsNetWatch, which pairs each network monitor state with a reading of the OS links. It
 * writes one text line and one trace event per distinct pairing, at the injected clock's time. It
 * can also hand the latest event to a new sink through seed. The last test checks how OsLink
 * reduces address strings to one IPv4 and one IPv6 scope, keeping the widest scope present.
 */
package com.elbevel.socket.testkit.osnet

import com.elbevel.socket.InternetAccess
import com.elbevel.socket.NetworkMonitorScript
import com.elbevel.socket.NetworkState
import com.elbevel.socket.enumerateNetworkInterfaces
import com.elbevel.socket.networkMonitorScript
import com.elbevel.socket.play
import com.elbevel.socket.testkit.osnet.AddressScope.Absent
import com.elbevel.socket.testkit.osnet.AddressScope.Global
import com.elbevel.socket.testkit.osnet.AddressScope.LinkLocal
import com.elbevel.socket.testkit.osnet.AddressScope.SiteLocal
import com.elbevel.socket.testkit.trace.TraceEvent
import com.elbevel.socket.transport.NetworkId
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Test

class OsNetWatchTest {
    /**
     * The links are mutable so the test can change what the next read returns.
     */
    private class FakeSource(var links: List<OsLink>) : OsNetworkSource {
        override val cellularSignal = CellularSignal.Sampled

        override fun read() = OsNetworkReading(CellularStatus.NotReported, links)
    }

    @Test
    fun followRecordsEachDistinctReadingOnce() = runTest {
        val routable = NetworkState.Routable(NetworkId.Unidentified, InternetAccess.Observed.Confirmed)
        // The delays add up, giving states at 1 s, 2 s and 3 s. The 2 s state repeats the 1 s one,
        // so it must not be recorded.
        val monitor = networkMonitorScript {
            after(1.seconds) { state(routable) }
            after(1.seconds) { state(routable) }
            after(1.seconds) { state(NetworkState.Offline) }
        }.play(backgroundScope)
        val source = FakeSource(listOf(OsLink("eth0", listOf("192.0.2.2", "fd00::2", "fe80::1%eth0"))))
        val lines = mutableListOf<String>()
        val events = mutableListOf<TraceEvent>()
        val watch = OsNetWatch(source, { testScheduler.currentTime.milliseconds }, lines::add, events::add)
        watch.seed(events::add) // nothing recorded yet, so nothing is seeded
        backgroundScope.launch { watch.follow(monitor) }
        // Advancing 5 s runs the whole script, and runCurrent runs what is due at that instant.
        advanceTimeBy(5.seconds)
        runCurrent()
        source.links = emptyList()
        // The state is still Offline, but the links changed, so this reading is distinct and gets
        // its own line with links=none.
        watch.sample(NetworkState.Offline)

        val eth0 = "cellular=NotReported links=eth0:v4=Global,v6=SiteLocal"
        // The source line comes first, then the initial Unknown reading, then one line per
        // distinct reading.
        assertEquals(
            listOf(
                "OS-NET-SOURCE monitor=PlatformSignalled/RouteAndInternet cellular=Sampled",
                "OS-NET state=Unknown $eth0",
                "OS-NET state=$routable $eth0",
                "OS-NET state=Offline $eth0",
                "OS-NET state=Offline cellular=NotReported links=none",
            ),
            lines,
        )
        // The times are 0 for the initial reading, 1000 and 3000 for the monitor's changes, and
        // 5000 for the sample. The repeat at 2000 has no event.
        assertEquals(listOf(0L, 1000L, 3000L, 5000L), events.map { (it as TraceEvent.OsNet).at.inWholeMilliseconds })
        val seeded = mutableListOf<TraceEvent>()
        watch.seed(seeded::add)
        // Seeding after events exist hands over only the latest one.
        assertEquals(listOf(events.last()), seeded)
    }

    @Test
    fun jvmSourceReadsThisMachinesInterfaces() = runTest {
        val lines = mutableListOf<String>()
        // The clock is fixed at zero and events are discarded; only the lines are checked.
        val watch = OsNetWatch(JvmOsNetworkSource, { 0.seconds }, lines::add, {})
        backgroundScope.launch { watch.follow(NetworkMonitorScript.steady().play(backgroundScope)) }
        runCurrent()
        assertEquals("OS-NET-SOURCE monitor=Static/Asserted cellular=NotReported", lines.first())
        // A steady monitor yields exactly the source line and one state line.
        assertEquals(2, lines.size)
        assertTrue(lines[1].startsWith("OS-NET state=Routable(id=Unidentified, internet=Unobserved) cellular=NotReported links="))
        val loopbacks = enumerateNetworkInterfaces().filter { it.isLoopback }.map { it.name }
        // Loopback interfaces never appear among the JVM source's links.
        assertTrue(JvmOsNetworkSource.read().links.none { it.name in loopbacks })
    }

    @Test
    fun linksReduceAddressesToScopes() {
        fun v4(address: String) = OsLink("x", listOf(address)).v4
        fun v6(address: String) = OsLink("x", listOf(address)).v6
        assertEquals(
            listOf(SiteLocal, SiteLocal, SiteLocal, LinkLocal, LinkLocal, Global, Global, Absent),
            listOf("10.1.2.3", "172.16.0.1", "192.168.1.2/24", "169.254.0.9", "127.0.0.1", "172.32.0.1", "192.0.2.1", "1.2.3")
                .map(::v4),
        )
        // A zone suffix, upper case and the full-length loopback form are all accepted.
        // "fe80::1::2" has two double colons and is Absent.
        assertEquals(
            listOf(SiteLocal, SiteLocal, LinkLocal, LinkLocal, LinkLocal, LinkLocal, Global, Absent),
            listOf(
                "fd00::2", "fec0::1", "fe80::1%eth0", "FE80:0:0:0:1:2:3:4%2", "0:0:0:0:0:0:0:1", "::1",
                "2001:db8::1/64", "fe80::1::2",
            ).map(::v6),
        )
        val link = OsLink("eth0", listOf("192.168.1.2", "fe80::1%eth0", "2001:db8::2", "192.0.2.1"))
        // With a site and a global v4 address, and a link-local and a global v6 address, both
        // sides report Global.
        assertEquals(Global to Global, link.v4 to link.v6)
        assertEquals(Absent to Absent, OsLink("tun0", emptyList()).let { it.v4 to it.v6 })
    }
}
