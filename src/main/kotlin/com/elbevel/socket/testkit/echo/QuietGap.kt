package com.elbevel.socket.testkit.echo

import kotlin.time.Duration

/**
 * A quiet stretch of [length] starting at [from].
 */
public data class QuietGap(
    val from: Duration,
    val length: Duration,
)
