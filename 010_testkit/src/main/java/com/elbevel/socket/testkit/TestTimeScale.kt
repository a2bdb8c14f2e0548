package com.elbevel.socket.testkit

import com.elbevel.socket.testkit.skip.testkitEnv
import kotlin.time.Duration

/**
 * Time multiplier for tests: setting `QUIC_TEST_TIME_SCALE` scales every
 * fixed timeout up without editing the test files. Default is `1.0`.
 *
 * ```
 * env:
 *   QUIC_TEST_TIME_SCALE: 4.5
 * ```
 */
const val TEST_TIME_SCALE_ENV = "QUIC_TEST_TIME_SCALE"

/** Returns the active time-scale multiplier (clamped to `[1, 10]`). */
fun testTimeScale(): Double = parseTimeScale(testkitEnv(TEST_TIME_SCALE_ENV))

/**
 * Parser for [TEST_TIME_SCALE_ENV]: a missing or unparsable value gives `1.0`,
 * anything else is clamped to `[1, 10]`.
 */
internal fun parseTimeScale(raw: String?): Double {
    val parsed = raw?.trim()?.toDoubleOrNull() ?: return 1.0
    // Values below 1 become 1, so timeouts are never shortened; for example 0.5 gives 1.0 and 25
    // gives 10.0.
    return parsed.coerceIn(1.0, 10.0)
}

/** Convenience: scale a [Duration] by [testTimeScale]. */
val Duration.scaled: Duration get() = this * testTimeScale()
