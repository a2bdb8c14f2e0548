package com.elbevel.socket.testkit.osnet

import com.elbevel.socket.MonitorCapability
import com.elbevel.socket.NetworkMonitor
import com.elbevel.socket.NetworkState
import com.elbevel.socket.testkit.trace.TraceEvent
import com.elbevel.socket.testkit.trace.TraceSink
import com.elbevel.socket.testkit.trace.encodeMechanism
import com.elbevel.socket.testkit.trace.encodeResolution
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The glue between a [NetworkMonitor]'s verdict and the trace: polls the OS beside the monitor and
 * records the reality the monitor should have seen, only when it changes. The source is injected,
 * so nothing here talks to a device directly.
 *
 * Samples an [OsNetworkSource] on every observed network transition and forwards the
 * resulting facts to the trace. Dedup is by full [OsNetworkFacts] equality, so a transition
 * that produces an identical-to-last fact set is collapsed.
 *
 * [sample] records through a compare-and-set on a [MutableStateFlow], so two near-simultaneous
 * network callbacks produce one OS-NET record, not two.
 */
public class OsNetWatch(
    private val source: OsNetworkSource,
    private val clock: () -> Duration,
    private val emit: (String) -> Unit,
    private val sink: TraceSink,
) {
    private sealed interface Recorded {
        data object Nothing : Recorded

        data class Last(
            val facts: OsNetworkFacts,
        ) : Recorded
    }

    private val recorded = MutableStateFlow<Recorded>(Recorded.Nothing)

    /**
     * Logs the monitor mechanism and resolution from [capability] plus the live cellular-signal
     * token.
     */
    public fun declare(capability: MonitorCapability) {
        emit(
            "OS-NET-SOURCE monitor=${capability.mechanism.encodeMechanism()}/" +
                "${capability.resolution.encodeResolution()} cellular=${source.cellularSignal.token}",
        )
    }

    /**
     * Poll now, paired with the monitor [state] just delivered, recording the reading if — and only
     * if — it differs from the previous one. A recorded reading goes both to the string stream and
     * to [sink].
     */
    public fun sample(state: NetworkState) {
        // The source is read before the race. Two callers can read different facts, and whichever
        // sets last is what stays recorded.
        val reading = source.read()
        val next = OsNetworkFacts(state, reading.cellular, reading.links)
        // Retry loop: if another sample swaps the state between the read and the compare-and-set,
        // re-read and re-check, so only the winning caller reaches the emits below.
        do {
            val prev = recorded.value
            // Equal to the last recorded facts means this transition adds nothing; returning here
            // is the dedup, and it also stops the losing side of a race from logging a second
            // time.
            if (prev is Recorded.Last && prev.facts == next) return
        } while (!recorded.compareAndSet(prev, Recorded.Last(next)))
        emit("OS-NET ${next.line}")
        sink.emit(TraceEvent.OsNet(clock(), next))
    }

    /** Emit the last recorded facts to a newly-attached sink; does nothing if none recorded. */
    public fun seed(newSink: TraceSink) {
        // Reads the state once. A sample that lands concurrently may or may not be seen by the new
        // sink.
        when (val r = recorded.value) {
            Recorded.Nothing -> Unit
            is Recorded.Last -> newSink.emit(TraceEvent.OsNet(clock(), r.facts))
        }
    }

    /** Drive the observation flow: declare capability once, then sample every transition. */
    public suspend fun follow(monitor: NetworkMonitor) {
        // Declared before collecting so the source line precedes every reading.
        declare(monitor.capability)
        // Each delivered verdict triggers one OS poll; identical readings are dropped by sample.
        // Runs until the observation flow completes or the collecting coroutine is cancelled; each
        // observation is sampled on the collector's coroutine.
        monitor.observations.collect { sample(it.state) }
    }
}

/**
 * The when is exhaustive with no else branch, so a new CellularSignal value will not compile until
 * it is given a token.
 */
private val CellularSignal.token: String
    get() =
        when (this) {
            CellularSignal.Signalled -> "Signalled"
            CellularSignal.Sampled -> "Sampled"
            CellularSignal.NotReported -> "NotReported"
        }
