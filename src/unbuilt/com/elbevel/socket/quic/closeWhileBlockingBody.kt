/*
 * Checks that the connections() handler job ends after the server scope exits, with each phase
 * capped at two seconds.
 */
package com.elbevel.socket.quic

import kotlin.jvm.internal.Ref
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

private suspend fun QuicServerLifecycleTestSuite.closeWhileBlockingBody() {
    // Holder passed into the server scope and later read by awaitHandlerJob.
    val handlerJob = Ref.ObjectRef<Job>()
    withTimeout(2.seconds) {
        closeWhileBlockingServerScope(handlerJob, this)
    }
    // After the withQuicServer body exits, the handler coroutine should terminate.
    val result =
        withTimeoutOrNull(2.seconds) {
            awaitHandlerJob(handlerJob)
        }
    // withTimeoutOrNull returns null on timeout, so null means the join never finished.
    assertNotNull(result, "connections() handler did not terminate after withQuicServer exit")
}
