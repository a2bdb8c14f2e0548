package com.elbevel.socket.quic

import kotlinx.coroutines.flow.FlowCollector

/**
 * Minimal `FlowCollector<PathLiveness>` that ignores the value and
 * emits `Unit` for every received `PathLiveness`.
 */
internal class AwaitRetrySlotUnitFromPathLivenessCollector(
    private val downstream: FlowCollector<Unit>,
) : FlowCollector<PathLiveness> {
    /**
     * Every liveness value, repeats included, becomes one tick; no value is dropped or merged.
     */
    override suspend fun emit(value: PathLiveness) {
        downstream.emit(Unit)
    }
}
