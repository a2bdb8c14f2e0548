package com.elbevel.socket.quic

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Runs a server whose connections() handler job is stored in handlerJob.
internal suspend fun QuicServerLifecycleTestSuite.closeWhileBlockingServerScope(
    handlerJob: Ref.ObjectRef<Job>,
    scope: CoroutineScope,
) = withQuicServer(0, config = testTlsConfig(), quicOptions = testQuicOptions) {
    // The handler job is started in the passed outer scope, not the server block, so it can
    // outlive withQuicServer.
    connectionsHandlerBlock(handlerJob, scope)
}
