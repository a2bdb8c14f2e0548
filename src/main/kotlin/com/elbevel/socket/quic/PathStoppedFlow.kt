package com.elbevel.socket.quic

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a transport [Flow] of [PathLiveness] signals into a [Flow] of
 * [MigrationTrigger.PathStoppedAnswering]. Mirrors [LinkChangedFlow]'s shape —
 * a thin upstream-to-trigger projection.
 *
 * Pure projection: no coroutine state, no completion suppression.
 */
internal class PathStoppedFlow(
    private val upstream: Flow<PathLiveness>,
) : Flow<MigrationTrigger.PathStoppedAnswering> {
    override suspend fun collect(collector: FlowCollector<MigrationTrigger.PathStoppedAnswering>) {
        // Each collect call collects the upstream anew, so a cold upstream restarts for every
        // collector.
        upstream.collect(Collector(collector))
    }

    private class Collector(
        private val downstream: FlowCollector<MigrationTrigger.PathStoppedAnswering>,
    ) : FlowCollector<PathLiveness> {
        override suspend fun emit(value: PathLiveness) {
            // Only a path the silence threshold has condemned becomes a PathStoppedAnswering.
            if (value.hasSilentPath) downstream.emit(MigrationTrigger.PathStoppedAnswering)
        }
    }
}
