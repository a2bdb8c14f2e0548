/*
 * Collects what happened during a WebTransport run and turns it into a failure report. Two
 * TraceSinks, one for the server and one for the client, record each event into a bounded ring of
 * rendered lines and update that side's counters. The mark, serverBound and postMortem calls store
 * the last step, the bound port and a post-mortem text. report(cause) reads all of this state and
 * writes the cause chain, step, port, counters, post-mortem and both traces, in that order. Every
 * field is atomic, so the sinks and setters can be called from any thread, and the report shows
 * the latest values.
 */
package com.elbevel.socket.webtransport

import com.elbevel.socket.testkit.trace.TraceEvent
import com.elbevel.socket.testkit.trace.TraceSink
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KClass

class WebTransportDiagnostics {
    private val lastStep = AtomicReference<Step>(Step.NotStarted)
    private val serverEvents = AtomicReference<List<String>>(emptyList())
    private val clientEvents = AtomicReference<List<String>>(emptyList())
    private val binding = AtomicReference<ServerBinding>(ServerBinding.NotBound)
    private val postMortemReport = AtomicReference<PostMortem>(PostMortem.NotTaken)

    /**
     * Replaces any earlier label, so the report shows only the most recent step.
     */
    fun mark(step: String) { lastStep.set(Step.Reached(step)) }
    fun serverBound(port: Int) { binding.set(ServerBinding.Bound(port)) }
    val serverBinding: ServerBinding get() = binding.get()
    fun postMortem(text: String) { postMortemReport.set(PostMortem.Taken(text)) }

    /** Datagrams transferred and the server-side loss signals, for the report. */
    private class SideCounters {
        val out = AtomicInteger(0)
        val inn = AtomicInteger(0)
        /**
         * Counts only Error events whose type begins with SERVER_DROP_PREFIX; other errors leave
         * it unchanged.
         */
        val drops = AtomicInteger(0)

        /** What the ring saw FIRST, before eviction can touch it. */
        val firstEvent = AtomicReference<FirstEvent>(FirstEvent.NotYet)
    }

    private val client = SideCounters()
    private val server = SideCounters()

    /** A bounded ring, not a growing trace: only the most recent MAX_EVENTS rendered
     *  events are kept. */
    val sink: TraceSink = ringSink(serverEvents, server)
    val clientSink: TraceSink = ringSink(clientEvents, client)

    val clientEventCount: Int get() = clientEvents.get().size
    val serverEventCount: Int get() = serverEvents.get().size
    val serverDropCount: Int get() = server.drops.get()
    /**
     * Is true only when the first event this server sink ever received was a DgramIn; it is false
     * while no event has arrived.
     */
    val serverRingStartsWithDatagramIn: Boolean
        get() = (server.firstEvent.get() as? FirstEvent.Recorded)?.kind == TraceEvent.DgramIn::class

    private fun ringSink(
        events: AtomicReference<List<String>>,
        counters: SideCounters,
    ): TraceSink = TraceSink { event ->
        when (event) {
            is TraceEvent.DgramOut -> counters.out.incrementAndGet()
            is TraceEvent.DgramIn -> counters.inn.incrementAndGet()
            is TraceEvent.Error ->
                if (event.type.startsWith(SERVER_DROP_PREFIX)) {
                    counters.drops.incrementAndGet()
                }
            else -> {}
        }
        // This compareAndSet succeeds only for the first event the sink sees. The recorded kind
        // therefore stays fixed even after that event's line is evicted from the ring.
        counters.firstEvent.compareAndSet(FirstEvent.NotYet, FirstEvent.Recorded(event::class))

        // Long lines are cut to MAX_LINE; the number of cut chars is kept instead.
        val line =
            event.toString().let {
                if (it.length > MAX_LINE) {
                    // For example, a 200-char rendering keeps its first 180 chars followed by
                    // "…(+20 chars)".
                    it.take(MAX_LINE) + "…(+${it.length - MAX_LINE} chars)"
                } else {
                    it
                }
            }
        // Lock-free append: if another thread replaces the list between get and compareAndSet, the
        // loop retries with the fresh list. A new list is built on every attempt because
        // compareAndSet compares references.
        while (true) {
            val current = events.get()
            // Once the ring holds 250 lines, the oldest line is dropped before appending, so the
            // size never exceeds MAX_EVENTS. For example, the 251st event evicts the first one.
            val next = if (current.size >= MAX_EVENTS) current.subList(1, current.size) + line else current + line
            if (events.compareAndSet(current, next)) break
        }
    }

    /**
     * Renders the failure chain plus the trace that preceded it.
     */
    fun report(cause: Throwable): String = buildString {
        appendLine("=== WebTransport failure diagnostics ===")
        appendLine("cause: ${cause::class.simpleName}: ${cause.message}")
        var c = cause.cause
        var depth = 0
        // The post-increment caps the output at MAX_CAUSE_DEPTH (6) nested causes; a longer or
        // cyclic chain is cut off there.
        while (c != null && depth++ < MAX_CAUSE_DEPTH) {
            appendLine("  caused by: ${c::class.simpleName}: ${c.message}")
            c = c.cause
        }
        appendLine(
            "last step reached: ${when (val s = lastStep.get()) {
                Step.NotStarted -> "(not started)"
                is Step.Reached -> s.label
            }}",
        )
        // Never a 0-or-null dressed up as a port: "port 0" must be distinguishable
        // from "the server never bound at all".
        appendLine(
            "server port: ${when (val b = binding.get()) {
                ServerBinding.NotBound -> "(never bound)"
                is ServerBinding.Bound -> b.port.toString()
            }}",
        )
        // Per-side datagram counters, server-level drops and the kind of the server ring's first event.
        appendLine(
            "datagrams: client sent ${client.out.get()} / received ${client.inn.get()}; " +
                "server sent ${server.out.get()} / received ${server.inn.get()}; " +
                "server-level drops ${server.drops.get()}; " +
                "server ring starts with ${when (val f = server.firstEvent.get()) {
                    FirstEvent.NotYet -> "(nothing)"
                    is FirstEvent.Recorded -> f.kind.simpleName
                }}",
        )
        // The post-mortem goes before the traces.
        appendLine(
            when (val taken = postMortemReport.get()) {
                PostMortem.NotTaken -> "(no post-mortem: the failure happened outside the server's lifetime)"
                is PostMortem.Taken -> taken.report
            },
        )
        // Each ring is read once, so the count in the header matches the lines printed even while
        // the sinks keep appending.
        appendTrace("client", clientEvents.get())
        appendTrace("server", serverEvents.get())
        appendLine("=== end diagnostics ===")
    }

    private fun StringBuilder.appendTrace(
        side: String,
        captured: List<String>,
    ) {
        appendLine("$side QUIC trace (${captured.size} most recent events):")
        for (line in captured) appendLine("  $line")
    }

    private sealed interface Step {
        data object NotStarted : Step

        data class Reached(
            val label: String,
        ) : Step
    }

    /**
     * Public because serverBinding exposes it to callers.
     */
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

    private sealed interface FirstEvent {
        data object NotYet : FirstEvent

        data class Recorded(
            val kind: KClass<out TraceEvent>,
        ) : FirstEvent
    }

    private companion object {
        const val MAX_EVENTS = 250
        const val MAX_LINE = 180
        const val MAX_CAUSE_DEPTH = 6
        /**
         * Matched with startsWith against TraceEvent.Error's type to count server-level datagram
         * drops.
         */
        const val SERVER_DROP_PREFIX = "com.elbevel.socket.quic.ServerDatagramDrop."
    }
}
