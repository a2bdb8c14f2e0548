/*
 * Checks that parseTimeScale trims its input, falls back to 1.0 for input it cannot use, and
 * clamps to the range 1.0 to 10.0. Also checks that scaled multiplies a duration by the factor the
 * environment sets.
 */
package com.elbevel.socket.testkit

import kotlin.test.assertEquals
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.junit.Test

class TestTimeScaleTest {
    @Test
    fun parseFallsBackOrClamps() {
        // Null, "fast", empty and NaN fall back to 1.0. Then 0.5 is raised to 1.0, and 25 and
        // Infinity are cut to 10.0.
        assertEquals(
            listOf(1.0, 2.5, 1.0, 10.0, 1.0, 1.0, 1.0, 10.0),
            listOf(null, " 2.5 ", "0.5", "25", "fast", "", "NaN", "Infinity").map(::parseTimeScale),
        )
    }

    @Test
    fun scaledFollowsTheEnvironment() {
        // Whatever the environment sets (or leaves unset) is what counts.
        val expected = parseTimeScale(System.getenv(TEST_TIME_SCALE_ENV))
        assertEquals(expected, testTimeScale())
        assertEquals(5.seconds * expected, 5.seconds.scaled)
        assertEquals(Duration.ZERO, Duration.ZERO.scaled)
    }
}
