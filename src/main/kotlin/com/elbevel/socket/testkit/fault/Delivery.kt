package com.elbevel.socket.testkit.fault

import kotlin.time.Duration

/**
 * A single outbound unit. Delay is expressed as [afterDelay]; [edits] lists the byte
 * mutations to apply to it.
 */
internal data class Delivery private constructor(
    val afterDelay: Duration,
    val edits: List<ByteEdit>,
)
