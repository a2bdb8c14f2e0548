package com.elbevel.socket.quic

import com.elbevel.socket.NetworkMonitor
import com.elbevel.socket.quic.trace.QuicConnectionCapture
import com.elbevel.socket.quic.trace.QuicTraceCapture
import com.elbevel.socket.quic.trace.QuicTraceRecorder
import com.elbevel.socket.quic.trace.TraceCapture
import kotlinx.coroutines.CoroutineScope

/**
 * Build the [TraceCapture] for a client connection: the qlog recorder *and* the TLS traffic-secret
 * recorder come from the one [QuicTraceCapture.captureFor].
 */
internal fun traceRecorderFor(quicOptions: QuicOptions): TraceCapture =
    quicOptions.trace?.let { trace ->
        val taps: QuicConnectionCapture = trace.captureFor()
        // One captureFor call supplies sink, qlog and traffic secrets, so all three belong to the
        // same connection capture.
        TraceCapture.On(
            recorder = QuicTraceRecorder(taps.sink),
            qlog = taps.qlog,
            trafficSecrets = taps.trafficSecrets,
        )
    } ?: TraceCapture.Off

/**
 * Subscribe [scope] to [monitor]'s network observations through the connection's trace recorder.
 *
 * Gated on [QuicTraceCapture.recordNetworkObservations]: with it off, or with tracing off, nothing
 * is subscribed.
 */
internal fun wireClientConnectivityTap(
    quicOptions: QuicOptions,
    capture: TraceCapture,
    scope: CoroutineScope,
    monitor: NetworkMonitor,
) {
    // A null trace yields null, which is not true, so absent tracing returns here as well as a
    // false flag.
    if (quicOptions.trace?.recordNetworkObservations != true) return
    (capture as? TraceCapture.On)?.recorder?.observe(monitor, scope)
}
