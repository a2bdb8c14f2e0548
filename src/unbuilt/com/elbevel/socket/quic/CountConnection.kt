/*
 * Counts one connection under the mutex, and completes handlersRan once the running total reaches
 * count.
 */
package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

internal suspend fun QuicScope.countConnection(
    lock: Mutex,
    connected: Ref.IntRef,
    count: Int,
    handlersRan: CompletableDeferred<Unit>,
) {
    lock.withLock {
        connected.element++
        if (connected.element >= count) {
            handlersRan.complete(Unit)
        }
    }
}
