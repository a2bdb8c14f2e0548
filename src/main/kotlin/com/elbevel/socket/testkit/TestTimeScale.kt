package com.elbevel.socket.testkit

import com.elbevel.socket.testkit.skip.testkitEnv
import kotlin.time.Duration

/**
 * Env var name for the test time-scale multiplier (`QUIC_TEST_TIME_SCALE`).
 * Values in `1.0..10.0`; anything else is clamped.
 *
 * ```
 * env:
 *   QUIC_TEST_TIME_SCALE: 4.5
 * ```
 */
public const val TEST_TIME_SCALE_ENV: String = "QUIC_TEST_TIME_SCALE"

/**
 * Resolve the test time-scale multiplier from [TEST_TIME_SCALE_ENV]. Defaults to
 * `1.0` (no scaling) when unset or malformed; clamps to `1.0..10.0`.
 */
public fun testTimeScale(): Double = parseTimeScale(testkitEnv(TEST_TIME_SCALE_ENV))

/**
 * Parse a raw [TEST_TIME_SCALE_ENV] value into a time-scale multiplier. `null` or malformed
 * input falls back to `1.0`; numeric input is clamped to `1.0..10.0`.
 * @param raw the raw env value, or `null` when unset
 * @return the time-scale multiplier in `1.0..10.0`
 */
public fun parseTimeScale(raw: String?): Double {
    // An unset variable means no scaling, so durations pass through unchanged rather than failing
    // the test run.
    if (raw == null) return 1.0
    // Surrounding whitespace is ignored, so " 2.5 " yields 2.5; text that is not a number, "NaN"
    // included, falls back to 1.0 instead of throwing.
    val parsed = raw.trim().toDoubleOrNull()?.takeUnless { it.isNaN() } ?: return 1.0
    // Values below 1.0 can never shrink timeouts; for example 0.5 becomes 1.0 and 25 becomes 10.0.
    return parsed.coerceIn(1.0, 10.0)
}

/**
 * Stretch a scenario-test duration by [testTimeScale]. This is a core
 * `kotlin.time.Duration * Double`, so a `Duration.ZERO` duration stays zero.
 * @return the receiver stretched by the resolved [testTimeScale]
 */
public val Duration.scaled: Duration get() = this * testTimeScale()
