package com.elbevel.socket.webtransport

import com.elbevel.socket.testkit.trace.TraceEvent
import com.elbevel.socket.testkit.trace.TraceSink
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KClass

/**
 * Failure-diagnostics collector for the WebTransport interop test.
 *
 * It records the last step reached ([mark]), the port the server bound ([serverBound]), an optional
 * server post-mortem ([postMortem]), per-side datagram counters and a bounded ring of QUIC trace
 * events per side ([sink]/[clientSink]), and renders all of it in [report].
 */
class WebTransportDiagnostics {
    /**
     * Each field is replaced whole through an AtomicReference, so test threads and trace callbacks
     * can write while report reads without locking.
     */
    private val lastStep = AtomicReference<Step>(Step.NotStarted)
    private val serverEvents = AtomicReference<List<String>>(emptyList())
    private val clientEvents = AtomicReference<List<String>>(emptyList())
    private val binding = AtomicReference<ServerBinding>(ServerBinding.NotBound)
    private val postMortemReport = AtomicReference<PostMortem>(PostMortem.NotTaken)

    /**
     * Sealed states stand in for null, so report renders every "never happened" case with its own
     * label.
     */
    private sealed interface Step {
        data object NotStarted : Step
        data class Reached(
            val label: String,
        ) : Step
    }

    sealed interface ServerBinding {
        data object NotBound : ServerBinding
        data class Bound(
            val port: Int,
        ) : ServerBinding
    }

    private sealed interface PostMortem {
        data object NotTaken : PostMortem
        data class Taken(
            val report: String,
        ) : PostMortem
    }

    /**
     * The client sink and the server sink each get their own counters, so the per-side figures in
     * report never mix.
     */
    private val client = SideCounters()
    private val server = SideCounters()

    /**
     * Only the latest label is kept; each call overwrites the previous step.
     */
    fun mark(step: String) {
        lastStep.set(Step.Reached(step))
    }

    /** Records the port the server bound to. */
    fun serverBound(port: Int) {
        binding.set(ServerBinding.Bound(port))
    }

    val serverBinding: ServerBinding get() = binding.get()

    /** Stores a post-mortem report text to include in [report]. */
    fun postMortem(text: String) {
        postMortemReport.set(PostMortem.Taken(text))
    }

    /** QUIC trace sink for the server side (bounded ring; does NOT log — report only). */
    val sink: TraceSink = ringSink(serverEvents, server)

    /** QUIC trace sink for the client side. */
    val clientSink: TraceSink = ringSink(clientEvents, client)

    /** Client-side QUIC events currently held in the ring. */
    val clientEventCount: Int get() = clientEvents.get().size

    /** Server-side QUIC events currently held in the ring. */
    val serverEventCount: Int get() = serverEvents.get().size

    /** Server-level ServerDatagramDrop* events. */
    val serverDropCount: Int get() = server.drops.get()

    /** True when the first event the server sink saw is a DgramIn. */
    val serverRingStartsWithDatagramIn: Boolean
        get() {
            val r = server.firstEvent.get()
            // False both when nothing has been recorded yet and when the first event was any other
            // kind.
            return (r as? FirstEvent.Recorded)?.kind == TraceEvent.DgramIn::class
        }

    fun report(cause: Throwable): String =
        buildString {
            appendLine("=== WebTransport failure diagnostics ===")
            appendLine("cause: ${cause::class.simpleName}: ${cause.message}")
            var c = cause.cause
            var depth = 0
            // Prints at most 6 nested causes below the top-level one, which also stops a cyclic
            // cause chain from looping forever.
            while (c != null && depth++ < MAX_CAUSE_DEPTH) {
                appendLine("  caused by: ${c::class.simpleName}: ${c.message}")
                c = c.cause
            }
            val step =
                when (val s = lastStep.get()) {
                    Step.NotStarted -> "(not started)"
                    is Step.Reached -> s.label
                }
            appendLine("last step reached: $step")
            val port =
                when (val b = binding.get()) {
                    ServerBinding.NotBound -> "(never bound)"
                    is ServerBinding.Bound -> b.port.toString()
                }
            appendLine("server port: $port")
            val first =
                when (val f = server.firstEvent.get()) {
                    FirstEvent.NotYet -> "(nothing)"
                    is FirstEvent.Recorded -> f.kind.simpleName
                }
            appendLine(
                "datagrams: client sent ${client.out.get()} / received ${client.inn.get()}; " +
                    "server sent ${server.out.get()} / received ${server.inn.get()}; " +
                    "server-level drops ${server.drops.get()}; " +
                    "server ring starts with $first",
            )
            appendLine(
                when (val p = postMortemReport.get()) {
                    // A missing post-mortem is reported explicitly so the report always has this
                    // section.
                    PostMortem.NotTaken -> "(no post-mortem: the failure happened outside the server's lifetime)"
                    is PostMortem.Taken -> p.report
                },
            )
            // Each ring is read once here; events arriving during rendering go to a new list and
            // are not shown.
            appendTrace("client", clientEvents.get())
            appendTrace("server", serverEvents.get())
            appendLine("=== end diagnostics ===")
        }

    private fun StringBuilder.appendTrace(
        side: String,
        captured: List<String>,
    ) {
        appendLine("$side QUIC trace (${captured.size} most recent events):")
        captured.forEach { appendLine("  $it") }
    }

    private sealed interface FirstEvent {
        data object NotYet : FirstEvent
        data class Recorded(
            val kind: KClass<out TraceEvent>,
        ) : FirstEvent
    }

    private class SideCounters {
        val out = AtomicInteger(0)
        val inn = AtomicInteger(0)
        val drops = AtomicInteger(0)
        val firstEvent = AtomicReference<FirstEvent>(FirstEvent.NotYet)
    }

    private companion object {
        const val MAX_EVENTS = 250
        const val MAX_LINE = 180
        const val MAX_CAUSE_DEPTH = 6
        /**
         * Error events whose type starts with this prefix count as server-level drops; the prefix
         * is matched as a plain string.
         */
        const val SERVER_DROP_PREFIX = "com.elbevel.socket.quic.ServerDatagramDrop."
    }

    private fun ringSink(
        events: AtomicReference<List<String>>,
        counters: SideCounters,
    ): TraceSink =
        TraceSink { event ->
            when (event) {
                is TraceEvent.DgramOut -> counters.out.incrementAndGet()
                is TraceEvent.DgramIn -> counters.inn.incrementAndGet()
                is TraceEvent.Error -> if (event.type.startsWith(SERVER_DROP_PREFIX)) counters.drops.incrementAndGet()
                else -> {}
            }
            // Only the first event ever seen by this side is kept; later calls fail the
            // compare-and-set because the value is no longer NotYet.
            counters.firstEvent.compareAndSet(FirstEvent.NotYet, FirstEvent.Recorded(event::class))
            // Bounded ring with per-line truncation: the oldest line is dropped once the ring is full.
            val raw = event.toString()
            // Lines over 180 chars keep the first 180 plus a suffix with the dropped count, e.g. a
            // 200-char event ends in "…(+20 chars)".
            val line = if (raw.length <= MAX_LINE) raw else "${raw.take(MAX_LINE)}…(+${raw.length - MAX_LINE} chars)"
            // Copy-on-write append retried until the compare-and-set wins, so concurrent sink
            // calls never lose a line; a full ring (250) drops its oldest entry before appending,
            // keeping the size at most 250.
            do {
                val cur = events.get()
                val next = if (cur.size >= MAX_EVENTS) cur.subList(1, cur.size) + line else cur + line
            } while (!events.compareAndSet(cur, next))
        }
}
