package com.elbevel.socket.quic

import com.elbevel.buffer.codec.Codec
import com.elbevel.buffer.flow.StreamMux
import com.elbevel.socket.TransportConfig
import com.elbevel.socket.transport.OverflowPolicy
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

/**
 * Open a QUIC connection to the named peer, run [block] inside the
 * [QuicScope], close the connection on exit.
 *
 * **Timeout**. [timeout] bounds the call via a `withTimeout` wrap
 * around the dial and [block]. Default 15 s. If it expires before the
 * connection is established, the call throws [QuicCloseException]
 * with a [QuicCloseReason.ByLocal] reason carrying
 * [QuicError.HandshakeTimeout]. If it expires after the connection is
 * established, the [TimeoutCancellationException] is rethrown.
 *
 * **Binding**. [binding] is passed to the dial; the default is
 * [QuicClientBinding.OwnSocket].
 */
public suspend fun <R> withQuicConnection(
    hostname: String,
    port: Int,
    quicOptions: QuicOptions,
    connectionOptions: TransportConfig = TransportConfig(),
    timeout: Duration = 15.seconds,
    binding: QuicClientBinding = QuicClientBinding.OwnSocket,
    block: suspend QuicScope.() -> R,
): R = withQuicConnection(QuicPeer.Named(hostname, port), quicOptions, connectionOptions, timeout, binding) { scope, _ -> scope.block() }

/**
 * Race-aware variant. The [block] receives both the [QuicScope] AND
 * the [QuicCandidateRace] of the racing dial. The connection is
 * closed when [block] returns or throws.
 *
 * Callers that want a single-peer dial may pass a [QuicPeer.Named] —
 * the lambda still fits, just `{ scope, _ -> ... }`.
 */
public suspend fun <R> withQuicConnection(
    peer: QuicPeer,
    quicOptions: QuicOptions,
    connectionOptions: TransportConfig = TransportConfig(),
    timeout: Duration = 15.seconds,
    binding: QuicClientBinding = QuicClientBinding.OwnSocket,
    block: suspend (QuicScope, QuicCandidateRace) -> R,
): R {
    // Set once the race returns a connection, so the catch below can tell a handshake timeout from
    // one that expired while block ran.
    var established = false
    try {
        return withTimeout(timeout) {
            // The same timeout is passed down to the dial, so the race also gives up within the
            // outer bound.
            val raced = connectRacing(defaultQuicEngine, binding, peer, quicOptions, connectionOptions, timeout)
            val connection = raced.connection
            established = true
            try {
                block(connection, raced.candidateRace)
            } finally {
                // Runs on normal return, throw or timeout, so the connection is always closed once
                // it was established.
                connection.close()
            }
        }
    } catch (e: TimeoutCancellationException) {
        // A timeout cancels only the withTimeout block; if the caller's own coroutine was
        // cancelled instead, this rethrows that cancellation rather than reporting a handshake
        // timeout.
        currentCoroutineContext().ensureActive()
        // After establishment the timeout belongs to block's work, so it is rethrown unchanged and
        // not reported as a handshake failure.
        if (established) throw e
        // The original timeout exception is kept as the cause.
        throw QuicCloseException(
            QuicCloseReason.ByLocal(QuicError.HandshakeTimeout(timeout)),
            "QUIC handshake did not complete within $timeout",
            e,
        )
    }
}

/**
 * Open a QUIC connection, mint a shared [StreamMux], and run [block]
 * with it. On exit (block normal completion or throw), the mux closes
 * the connections it minted; the underlying connection is closed by
 * [withQuicConnection].
 *
 * @param codec used to encode/decode every wire message.
 * @param outboundCapacity bound each stream's outbound buffer; combined
 *   with [overflowPolicy] this is the backpressure surface (see
 *   [QuicStreamMux]).
 */
public suspend fun <T : Any, R> withQuicMux(
    hostname: String,
    port: Int,
    quicOptions: QuicOptions,
    codec: Codec<T>,
    outboundCapacity: Int = 64,
    overflowPolicy: OverflowPolicy<T> = OverflowPolicy.Suspend,
    connectionOptions: TransportConfig = TransportConfig(),
    timeout: Duration = 15.seconds,
    block: suspend (StreamMux<T>) -> R,
): R =
    withQuicConnection(hostname, port, quicOptions, connectionOptions, timeout) {
        // Mux needs a CoroutineScope for its internal pump functions.
        // It runs on the current context with a fresh Job and is
        // cancelled once the mux has closed its minted connections.
        val muxScope = CoroutineScope(currentCoroutineContext() + Job())
        // The mux borrows this connection scope; it must not outlive the enclosing
        // withQuicConnection, which closes the connection after this lambda returns.
        val mux = QuicStreamMux(this, codec, connectionOptions, muxScope, outboundCapacity, overflowPolicy)
        try {
            block(mux)
        } finally {
            // Minted connections close before muxScope is cancelled, so the pump coroutines are
            // still running while that shutdown takes place.
            mux.closeMintedConnections()
            muxScope.cancel()
        }
    }
