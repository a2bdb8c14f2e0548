package com.elbevel.socket.quic

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Silent-only filter: emits only [PathLiveness.Silent] values and drops
 * every other liveness state.
 */
internal class SilentPathLivenessFlow(
    private val source: Flow<PathLiveness>,
) : Flow<PathLiveness> {
    /**
     * Each collector gets its own collection of the source; an all-non-silent stream completes
     * without emitting.
     */
    override suspend fun collect(collector: FlowCollector<PathLiveness>) {
        source.collect { liveness ->
            if (liveness is PathLiveness.Silent) {
                collector.emit(liveness)
            }
        }
    }
}
