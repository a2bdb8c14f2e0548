package com.elbevel.socket.webtransport

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration

/**
 * Runs a WebTransport test body bounded by [timeout]. Any failure (including the timeout) is
 * turned into a report by the suite's diagnostics, printed, and rethrown as an [AssertionError]
 * carrying the original cause.
 */
class RunWebTransportTestBlock(
    private val timeout: Duration,
    private val suite: WebTransportTestSuite,
    private val block: suspend CoroutineScope.() -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            // withTimeout throws a cancellation exception when time runs out, which runCatching
            // catches like any other failure.
            withTimeout(timeout) {
                block()
            }
        }.onFailure { throwable ->
            val report = suite.diagnostics.report(throwable)
            println(report)
            // The report becomes the message and the original throwable the cause, so both appear
            // in the test output.
            throw AssertionError(report, throwable)
        }
    }
}
