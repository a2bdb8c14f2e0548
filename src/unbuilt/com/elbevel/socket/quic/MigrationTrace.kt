package com.elbevel.socket.quic

import com.elbevel.socket.quic.trace.QuicTraceCapture
import com.elbevel.socket.testkit.trace.TraceEvent
import kotlinx.coroutines.channels.Channel

/**
 * Collects trace events from both sides of a connection and renders them as a digest
 * when a test block fails.
 */
internal class MigrationTrace {
    // Rendered trace lines from every capture, drained by digest().
    private val lines = Channel<String>(Channel.UNLIMITED)

    private companion object {
        // Prefix marking an event that is only counted by kind, not kept whole.
        private const val DROPPED = "~dropped "

        // Upper bound on how many links of a cause chain are rendered.
        private const val MAX_CAUSE_DEPTH = 5
    }

    /**
     * Capture tagged with [role]. STREAM_LOSS, PATH_STATE, STATE and ERROR events are kept whole;
     * every other event is only counted by kind.
     */
    fun capture(role: String): QuicTraceCapture =
        QuicTraceCapture({ event ->
            if (
                event !is TraceEvent.StreamLoss &&
                event !is TraceEvent.PathState &&
                event !is TraceEvent.State &&
                event !is TraceEvent.Error
            ) {
                // Only a kind tag is queued, so high-volume datagram events cost one short line
                // each; trySend never suspends because the channel is unlimited.
                lines.trySend("$DROPPED$role/${summarize(event)}")
            } else {
                lines.trySend("$role $event")
            }
        })

    /**
     * Datagram kinds keep the path port, so counts split per path, e.g. "DgramOut@:4433" and
     * "DgramOut@:-" when no path is set.
     */
    private fun summarize(event: TraceEvent): String =
        when (event) {
            is TraceEvent.DgramOut -> {
                "DgramOut@:${event.path?.port ?: "-"}"
            }

            is TraceEvent.DgramIn -> {
                "DgramIn@:${event.path?.port ?: "-"}"
            }

            else -> {
                // simpleName is null for anonymous classes, hence the fallback.
                event::class.simpleName ?: "unknown"
            }
        }

    /**
     * Closes the capture and renders a verdict, the kept lines in capture order, and the
     * per-kind counts of dropped events.
     */
    fun digest(): String {
        // Closing first means the drain loop below ends at the last queued line instead of
        // waiting; any later trySend simply fails.
        lines.close()
        val kept = mutableListOf<String>()
        // LinkedHashMap keeps the dropped kinds in first-seen order in the summary.
        val dropped = LinkedHashMap<String, Int>()
        while (true) {
            // tryReceive yields null once the closed channel is empty, ending the loop.
            val line = lines.tryReceive().getOrNull() ?: break
            if (!line.startsWith(DROPPED)) {
                kept += line
            } else {
                val tag = line.substring(DROPPED.length)
                // Counting per tag: three "client/DgramIn@:4433" lines become
                // client/DgramIn@:4433=3.
                dropped[tag] = (dropped[tag] ?: 0) + 1
            }
        }
        // Matches the kind token as rendered between role and details in a kept line.
        val losses = kept.filter { " STREAM_LOSS " in it }
        // Total counts every recorded event, kept or only counted, so an empty capture is told
        // apart from a quiet one.
        val total = kept.size + dropped.values.sum()
        val verdict =
            when {
                losses.isNotEmpty() ->
                    "VERDICT: ${losses.size} STREAM_LOSS line(s) — " +
                        "DriverStreamAdapter released bytes it had accepted. The cause " +
                        "token on each line names which of the three windows it was " +
                        "(ReaderGone / QueueClosed / SalvageUnclaimed)."
                // Ordering matters: any loss wins, and only a non-empty capture may claim no loss
                // occurred.
                total > 0 ->
                    "VERDICT: capture was ACTIVE ($total events recorded) and emitted NO " +
                        "STREAM_LOSS. The adapter released nothing it had accepted — so IF " +
                        "this failure is a missing byte, it was lost UPSTREAM of " +
                        "DriverStreamAdapter (quiche's receive path, or recv_info), not on " +
                        "the read path #414 instrumented. For any other failure this line " +
                        "is only context."
                else ->
                    "VERDICT: NO trace events were recorded at all — capture did not run, " +
                        "so this trace says NOTHING about whether STREAM_LOSS fired. Treat " +
                        "the absence as missing data, not as evidence, and fix the wiring " +
                        "before reading anything into it."
            }
        return buildString {
            append(verdict).append('\n')
            append("--- captured (STREAM_LOSS / PATH_STATE / STATE / ERROR, both sides, in capture order) ---").append('\n')
            if (kept.isEmpty()) append("(none)").append('\n') else kept.forEach { append(it).append('\n') }
            if (dropped.isNotEmpty()) {
                append("--- dropped from this digest (volume, not evidence): ${dropped.entries.joinToString(", ") { "${it.key}=${it.value}" }} ---").append('\n')
            }
        }
    }

    /**
     * Run [block]; on failure rethrow as an [AssertionError] carrying [label], the flattened
     * cause chain and the [digest].
     */
    suspend fun explaining(
        label: String,
        block: suspend () -> Unit,
    ) {
        try {
            block()
        } catch (t: Throwable) {
            // The original throwable stays attached as the cause, so its stack trace is kept
            // alongside the digest.
            throw AssertionError(
                "$label failed.\n${describeCause(t)}${digest()}",
                t,
            )
        }
    }

    /** Renders the cause chain, outermost first, one line per link, at most [MAX_CAUSE_DEPTH] links. */
    private fun describeCause(t: Throwable): String {
        val chain =
            buildString {
                append("--- cause (flattened: some lanes' reporters print no `Caused by:`) ---")
                    .append('\n')
                var current: Throwable? = t
                var depth = 0
                // The depth cap also stops a cyclic cause chain from looping forever.
                while (current != null && depth < MAX_CAUSE_DEPTH) {
                    append(if (depth == 0) "" else "caused by: ")
                    append("${current::class.simpleName ?: "Throwable"}: ${current.message}").append('\n')
                    current = current.cause
                    depth++
                }
            }
        return chain
    }
}
