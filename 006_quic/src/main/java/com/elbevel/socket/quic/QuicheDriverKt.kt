@file:JvmName("QuicheDriverKt")

package com.elbevel.socket.quic

import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.nativeMemoryAccess

/**
 * Native address of a driver-owned buffer; fails loudly when the buffer has no native memory.
 */
internal fun PlatformBuffer.driverOwnedNativeAddress(): Long =
    nativeMemoryAccess
        ?.nativeAddress
        ?: error(
            "driver-owned ${this::class.simpleName} has no native memory: the connection's " +
                "BufferFactory passed requireNativeMemory() at setup and then allocated a heap " +
                "buffer — a factory that lies to the probe",
        )
