package com.elbevel.socket.testkit

import kotlin.test.assertEquals
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.junit.Assume.assumeTrue
import org.junit.Test

class TestTimeScaleTest {
    @Test
    fun parseFallsBackOrClamps() {
        assertEquals(
            listOf(1.0, 2.5, 1.0, 10.0, 1.0, 1.0, 1.0, 10.0),
            listOf(null, " 2.5 ", "0.5", "25", "fast", "", "NaN", "Infinity").map(::parseTimeScale),
        )
    }

    @Test
    fun scaledFollowsTheSetting() {
        // The environment variable wins over the property, so this runs only where it is unset.
        assumeTrue(System.getenv(TEST_TIME_SCALE_ENV) == null)
        try {
            System.setProperty(TEST_TIME_SCALE_ENV, "3")
            assertEquals(3.0, testTimeScale())
            assertEquals(15.seconds, 5.seconds.scaled)
            assertEquals(Duration.ZERO, Duration.ZERO.scaled)
            System.setProperty(TEST_TIME_SCALE_ENV, " ")
            assertEquals(5.seconds, 5.seconds.scaled)
        } finally {
            System.clearProperty(TEST_TIME_SCALE_ENV)
        }
    }
}
