@file:JvmName("QuicheMemoryKt")

package com.elbevel.socket.quic

import com.elbevel.buffer.PlatformBuffer
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.nativeMemoryAccess

/**
 * Lends a buffer the **driver** owns to native code, keeping it reachable
 * until [QuicheMemory.endBorrow].
 */
internal fun PlatformBuffer.driverOwnedMemory(): QuicheMemory = QuicheMemory.Borrowed(driverOwnedNativeAddress(), this)

/**
 * Lends the native memory of a buffer the **caller** fed in, starting at its
 * current position. Returns null when the buffer has no native address.
 */
internal fun ReadBuffer.callerFedMemory(): QuicheMemory? =
    nativeMemoryAccess
        ?.let { QuicheMemory.Borrowed(it.nativeAddress + position(), this) }
