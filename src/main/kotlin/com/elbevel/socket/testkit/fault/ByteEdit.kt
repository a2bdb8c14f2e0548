package com.elbevel.socket.testkit.fault

// ─── Byte mutation ────────────────────────────────────────────────────────────

/**
 * One byte-level mutation within a [Delivery]: XOR [flipMask] into the byte at [offset].
 */
internal data class ByteEdit(
    val offset: Int,
    val flipMask: Int,
)
