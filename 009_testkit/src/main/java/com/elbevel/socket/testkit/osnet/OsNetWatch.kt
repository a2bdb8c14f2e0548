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
import kotlinx.coroutines.flow.updateAndGet

/**
 * The glue between a [NetworkMonitor]'s verdict and the trace: polls the OS beside the monitor and
 * records the reality the monitor should have seen, only when it changes.
 *
 * The source is injected, so nothing here talks to a device directly.
 */
class OsNetWatch(
    private val source: OsNetworkSource,
    private val clock: () -> Duration,
    private val emit: (String) -> Unit,
    private val sink: TraceSink,
) {
    /**
     * Starts as Nothing so the first reading is always recorded and seed has nothing to replay
     * until then.
     */
    private val recorded = MutableStateFlow<Recorded>(Recorded.Nothing)

    private sealed interface Recorded {
        data object Nothing : Recorded

        data class Last(
            val facts: OsNetworkFacts,
        ) : Recorded
    }

    /** Name the sensor, so the reader knows the source's limits before weighing what it saw. */
    fun declare(capability: MonitorCapability) {
        emit(
            "OS-NET-SOURCE monitor=${encodeMechanism(capability.mechanism)}/" +
                "${encodeResolution(capability.resolution)} cellular=${source.cellularSignal.token}",
        )
    }

    /**
     * Poll now, paired with the monitor [state] just delivered, recording the reading if — and only
     * if — it differs from the previous one. A recorded reading goes both to the string stream and
     * to [sink].
     */
    fun sample(state: NetworkState) {
        val reading = source.read()
        val facts = OsNetworkFacts(state = state, cellular = reading.cellular, links = reading.links)
        recorded.updateAndGet { previous ->
            if (previous is Recorded.Last && previous.facts == facts) return
            Recorded.Last(facts)
        }
        // Emitted only after the state swap, so the string stream and the sink each get one line
        // per distinct reading.
        emit("OS-NET ${facts.line}")
        sink.emit(TraceEvent.OsNet(clock(), facts))
    }

    /** Late subscribers catch up with the last recorded reading, if any. */
    fun seed(connection: TraceSink) {
        // Read once so the check and the cast see the same value even if sample updates
        // concurrently.
        val last = recorded.value
        if (last != Recorded.Nothing) {
            connection.emit(TraceEvent.OsNet(clock(), (last as Recorded.Last).facts))
        }
    }

    /**
     * Observe a [NetworkMonitor] end to end, sampling the OS beside every verdict it delivers.
     */
    suspend fun follow(monitor: NetworkMonitor) {
        // Declared before collecting so the source line precedes every reading.
        declare(monitor.capability)
        // Each delivered verdict triggers one OS poll; identical readings are dropped by sample.
        monitor.observations.collect { sample(it.state) }
    }
}
