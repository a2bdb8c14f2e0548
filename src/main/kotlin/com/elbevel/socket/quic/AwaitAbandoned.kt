package com.elbevel.socket.quic

import kotlinx.coroutines.CompletableDeferred

// Suspends until the abandoned receive has settled, whatever its result.
internal suspend fun awaitAbandoned(abandoned: CompletableDeferred<StreamRecvResult>) {
    // join() waits for completion without rethrowing, so a receive that failed or was cancelled
    // still returns here.
    abandoned.join()
}
