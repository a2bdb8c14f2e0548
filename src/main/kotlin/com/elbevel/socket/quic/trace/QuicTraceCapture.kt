package com.elbevel.socket.quic.trace

import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * What a connection records while it runs: trace lines (connection and path states, the close error,
 * and with [recordNetworkObservations] the network monitor's observations) to [sink]; a qlog file per
 * connection under [qlogDirectory]; the TLS traffic secrets (key log) to [trafficSecretsFile].
 */
public class QuicTraceCapture(
    public val sink: TraceSink,
    public val recordNetworkObservations: Boolean = false,
    public val qlogDirectory: File? = null,
    public val trafficSecretsFile: File? = null,
) {
    /**
     * Counts the connections of this capture. With nanoTime it makes each qlog name distinct, as
     * in connection-1-<nanos>.sqlog.
     */
    private val connections = AtomicLong()

    /** The taps of one connection; each connection gets its own qlog file. */
    internal fun captureFor(): QuicConnectionCapture =
        QuicConnectionCapture(
            sink = sink,
            qlog = qlogDirectory?.let { File(it, "connection-${connections.incrementAndGet()}-${System.nanoTime()}.sqlog") },
            trafficSecrets = trafficSecretsFile,
        )
}

/** The taps of one connection: its trace [sink], its [qlog] file, and where its traffic secrets go. */
internal class QuicConnectionCapture(
    val sink: TraceSink,
    val qlog: File?,
    val trafficSecrets: File?,
)

/** Whether a connection records, and with what. */
internal sealed interface TraceCapture {
    data object Off : TraceCapture

    /**
     * On holds the recorder and each file; a null file means that tap is off.
     */
    class On(
        val recorder: QuicTraceRecorder,
        val qlog: File?,
        val trafficSecrets: File?,
    ) : TraceCapture
}
