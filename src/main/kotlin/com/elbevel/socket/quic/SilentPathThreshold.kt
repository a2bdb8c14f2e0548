/*
 * Defines the silent-path detector's tuning as constants gathered into one SilenceThreshold.
 */
@file:JvmName("PathLivenessKt")

package com.elbevel.socket.quic

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Tuning for the silent-path detector.
 */
internal val SILENT_PATH_MINIMUM_SILENCE = 2.toDuration(DurationUnit.SECONDS)

internal val SILENT_PATH_PATIENCE = 4.toDuration(DurationUnit.SECONDS)

internal const val SILENT_PATH_EXPIRY_THRESHOLD = 4L

/**
 * Uses four expiries, 2 s of minimum silence and 4 s of patience, so editing the constants above
 * retunes this threshold.
 */
internal val SILENT_PATH_THRESHOLD =
    SilenceThreshold(
        expiries = SILENT_PATH_EXPIRY_THRESHOLD,
        silence = SILENT_PATH_MINIMUM_SILENCE,
        patience = SILENT_PATH_PATIENCE,
    )
