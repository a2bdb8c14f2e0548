/*
 * Turns a connection's connection-state, path-state, close-error and migration events into one
 * text line each on a TraceSink, each line starting with a fixed tag. It can also forward a
 * NetworkMonitor's observations to the same sink from a coroutine in the caller's scope.
 */
package com.elbevel.socket.quic.trace

import com.elbevel.socket.NetworkMonitor
import com.elbevel.socket.quic.QuicConnectionState
import com.elbevel.socket.quic.QuicError
import com.elbevel.socket.quic.QuicPathState
import com.elbevel.socket.quic.MigrationResult
import com.elbevel.socket.quic.MigrationTrigger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Writes a connection's trace records to [sink], one line each. */
internal class QuicTraceRecorder(
    private val sink: TraceSink,
) {
    fun connectionState(state: QuicConnectionState) = sink.emit("connection-state $state")

    fun pathState(state: QuicPathState) = sink.emit("path-state $state")

    fun closeError(error: QuicError) = sink.emit("close-error $error")

    fun migration(trigger: MigrationTrigger, result: MigrationResult) = sink.emit("migration trigger=$trigger result=$result")

    /** Records each of [monitor]'s observations while [scope] lives. */
    fun observe(monitor: NetworkMonitor, scope: CoroutineScope) {
        // The collector is a child of scope, so cancelling scope stops it. Each call to observe
        // starts one more collector.
        scope.launch(CoroutineName("quic-trace/network")) {
            monitor.observations.collect { sink.emit("network-observation $it") }
        }
    }
}
