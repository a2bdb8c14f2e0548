package com.elbevel.socket.testkit.trace

/** Receives [TraceEvent]s. A SAM, so a sink is written `TraceSink { event -> … }`. */
public fun interface TraceSink {
    /** Take one [event]. */
    public fun emit(event: TraceEvent)
}
