// Stand-in for the maker's buffer library, which cannot be had: only the members this project calls.
package com.elbevel.buffer.flow

import kotlinx.coroutines.flow.Flow

/** Values of [T] carried over byte streams that the mux opens and accepts. */
interface StreamMux<T> {
    /** Queues [value] for the peer. */
    suspend fun send(value: T)

    /** Values the peer sent, in the order each of its streams carried them. */
    val received: Flow<T>
}
