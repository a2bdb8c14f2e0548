package com.elbevel.socket.testkit.walk

import kotlin.time.Duration

/**
 * One stream through the walk: its [label], the [target] it dials, and its [index] among the
 * lanes.
 */
public data class WalkLane(
    val label: String,
    val target: WalkTarget,
    val index: Int,
) {
    /** The prefix on every line this lane's logger emits. */
    public val token: String get() = "lane=$label"

    /** A logger that stamps every line with [token]. */
    public fun log(emit: (String) -> Unit): (String) -> Unit = { line -> emit("$token $line") }

    /**
     * The connection file stem, lane-qualified and with the connection number zero-padded to four
     * digits, e.g. `conn-v4-0001`.
     */
    public fun fileStem(connection: Int): String = "conn-$label-${connection.toString().padStart(4, '0')}"

    /**
     * How long this lane holds before its first dial: [interval] spread evenly, one slot per lane.
     */
    public fun stagger(
        interval: Duration,
        lanes: Int,
    ): Duration = interval * index / lanes

    /**
     * This must stay equal to token for a lane labelled run, since both give the prefix lane=run.
     */
    public companion object {
        /** The token of a lane labelled `run`. */
        public const val RUN_TOKEN: String = "lane=run"
    }
}
