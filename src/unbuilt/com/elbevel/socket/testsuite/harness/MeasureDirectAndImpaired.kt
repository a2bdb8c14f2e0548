package com.elbevel.socket.testsuite.harness

import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

/**
 * Measures one echo round-trip direct, and one through `scope.impaired(latency = 200.ms)`,
 * and asserts the impaired one takes at least 150ms and is slower than the direct one.
 */
internal suspend fun NetworkHarnessTestSuite.measureDirectAndImpaired(scope: NetworkHarnessScope) {
    // Direct.
    val directMark = TimeSource.Monotonic.markNow()
    scope.echo().let { echoRoundTrip(it, "w6-direct") }
    val directElapsed = directMark.elapsedNow()

    // Impaired: latency injection must show up as measurably slower.
    var impairedElapsed: Duration = Duration.ZERO
    // The elapsed time is kept in a captured var because the measurement must be taken inside the
    // impaired block, around just the round-trip.
    scope.impaired(latency = 200.milliseconds) { endpoint ->
        val mark = TimeSource.Monotonic.markNow()
        echoRoundTrip(endpoint, "w6-impaired")
        impairedElapsed = mark.elapsedNow()
    }

    println("[NetworkHarnessTestSuite] direct=$directElapsed impaired=$impairedElapsed")

    // The 150ms floor leaves 50ms of slack under the injected 200ms, so timer jitter does not fail
    // the test while the delay still has to show.
    assertTrue(
        impairedElapsed >= 150.milliseconds,
        "impaired(latency=200ms) round-trip took $impairedElapsed — expected >= 150ms (direct took $directElapsed)",
    )
    // Checked as well as the floor, so a slow direct path cannot make the floor pass with no real
    // added latency.
    assertTrue(impairedElapsed > directElapsed, "impaired round-trip ($impairedElapsed) not slower than direct ($directElapsed)")
}
