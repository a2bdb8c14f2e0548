/*
 * Records each path state a flow emits into the trace recorder as is, with nothing else added.
 */
package com.elbevel.socket.quic

import com.elbevel.socket.quic.trace.QuicTraceRecorder

import kotlinx.coroutines.flow.FlowCollector

internal class QuicheDriverPathStateCollector(
    private val recorder: QuicTraceRecorder,
) : FlowCollector<QuicPathState> {
    override suspend fun emit(value: QuicPathState) {
        recorder.pathState(value)
    }
}
