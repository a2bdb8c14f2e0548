package com.elbevel.socket.testkit.trace

import com.elbevel.socket.testkit.osnet.OsNetworkFacts
import kotlin.time.Duration

/** One typed record of the test kit's trace, handed to a [TraceSink]. */
public sealed interface TraceEvent {
    /** The OS network [facts] an [com.elbevel.socket.testkit.osnet.OsNetWatch] recorded [at] its clock. */
    public data class OsNet(
        val at: Duration,
        val facts: OsNetworkFacts,
    ) : TraceEvent
}
