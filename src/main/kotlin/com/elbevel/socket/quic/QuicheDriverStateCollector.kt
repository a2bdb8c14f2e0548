package com.elbevel.socket.quic

import com.elbevel.socket.quic.trace.QuicTraceRecorder

import kotlinx.coroutines.flow.FlowCollector

/**
 * Records every [QuicConnectionState] into the trace, plus the close error when the
 * connection closes with one.
 */
internal class QuicheDriverStateCollector(
    private val recorder: QuicTraceRecorder,
) : FlowCollector<QuicConnectionState> {
    override suspend fun emit(value: QuicConnectionState) {
        recorder.connectionState(value)
        // The state is recorded first, so the trace shows the close before its error.
        if (value is QuicConnectionState.Closed) {
            // A close without an error records only the state.
            value.reason.errorOrNull?.let { recorder.closeError(it) }
        }
    }
}
