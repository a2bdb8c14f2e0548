package com.elbevel.socket

import com.elbevel.buffer.BufferFactory

/** Transport settings shared by every connection kind: where its buffers come from. */
public data class TransportConfig(
    public val bufferFactory: BufferFactory = BufferFactory.Default,
)
