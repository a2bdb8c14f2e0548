/*
 * Checks how a host literal picks an address family, and the text tags that walk targets and lanes
 * produce.
 */
package com.elbevel.socket.testkit.walk

import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import org.junit.Test

class WalkTest {
    @Test
    fun familyComesFromTheHostLiteral() {
        // Only four dotted parts, each 0 to 255, count as V4, and any IPv6 literal counts as V6.
        // Anything else, names included, is left to the resolver.
        mapOf(
            "127.0.0.1" to AddressFamily.V4,
            "255.255.255.255" to AddressFamily.V4,
            "::1" to AddressFamily.V6,
            "::ffff:192.0.2.1" to AddressFamily.V6,
            "1.2.3" to AddressFamily.ResolverChoice,
            "999.1.1.1" to AddressFamily.ResolverChoice,
            "1.2.3.4.5" to AddressFamily.ResolverChoice,
            "1.2.3.x" to AddressFamily.ResolverChoice,
            "localhost" to AddressFamily.ResolverChoice,
        ).forEach { (host, family) -> assertEquals(family, AddressFamily.of(host), host) }
    }

    @Test
    fun targetsAndLanesRenderTheirTags() {
        val v6 = WalkTarget("::1", 8284)
        // An IPv6 host is bracketed before its port.
        assertEquals("target=[::1]:8284 family=v6", v6.line)
        assertEquals("connection=7 family=v6", v6.connectionTag(7))
        assertEquals("target=localhost:8284 family=resolver", WalkTarget("localhost", 8284).line)

        val lane = WalkLane("v4", WalkTarget("127.0.0.1", 8284), index = 1)
        val logged = mutableListOf<String>()
        lane.log(logged::add)("up")
        assertEquals(listOf("lane=v4 up"), logged)
        // The connection number is zero-padded to four digits.
        assertEquals("conn-v4-0001", lane.fileStem(1))
        // Ten seconds split over 4 lanes is 2.5 s per step, and lane index 1 waits one step.
        assertEquals(2.5.seconds, lane.stagger(10.seconds, lanes = 4))
        assertEquals(WalkLane.RUN_TOKEN, WalkLane("run", v6, index = 0).token)
    }
}
