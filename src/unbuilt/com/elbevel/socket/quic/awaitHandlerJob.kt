package com.elbevel.socket.quic

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

// Waits for the connections() handler coroutine to finish.
internal suspend fun awaitHandlerJob(handlerJob: Ref.ObjectRef<Job>) {
    // Throws if the handler was never stored; join only waits, never cancels.
    handlerJob.element!!.join()
}
