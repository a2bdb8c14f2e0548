package com.elbevel.socket.testkit.walk

import kotlin.time.Duration

/**
 * One concurrent lane in a multi-lane walk: a distinct [target] with its own slot [index].
 *
 * Every line a lane logs carries its own [token], and every artifact it writes is namespaced by its
 * [label], so per-lane output can be told apart in the shared run log.
 */
public data class WalkLane(
    /** Short identity, e.g. `ipv6`: namespaces the lane's logs and artifacts. */
    val label: String,
    val target: WalkTarget,
    /** 0-based slot in the lane set, used to stagger sibling lanes. */
    val index: Int,
) {
    /** The `lane=` tag prepended to every line this lane logs, so the shared log stays splittable. */
    public val token: String get() = "lane=$label"

    /** Wraps [emit] so every line it receives is prefixed with this lane's [token]. */
    public fun log(emit: (String) -> Unit): (String) -> Unit = { line -> emit("$token $line") }

    /**
     * A per-lane, per-connection artifact stem, unique across lanes so concurrent CSVs never collide;
     * the connection number is zero-padded to four digits, e.g. `conn-v4-0001`.
     */
    public fun fileStem(connection: Int): String = "conn-$label-${connection.toString().padStart(4, '0')}"

    /**
     * This lane's start offset within the shared [interval], evenly staggered across [lanes] so sibling
     * lanes drive their connections out of phase rather than firing in lockstep.
     */
    public fun stagger(interval: Duration, lanes: Int): Duration = (interval * index) / lanes

    /**
     * This shares the `lane=` prefix with each lane's [token], so a lane labelled `run` would
     * produce this same token. Its run-wide lines would then be indistinguishable from the
     * preamble and summary when the log is split.
     */
    public companion object {
        /** The token of the preamble/summary lines that describe the whole run rather than one lane. */
        public const val RUN_TOKEN: String = "lane=run"
    }
}
