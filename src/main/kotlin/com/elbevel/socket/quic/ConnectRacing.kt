package com.elbevel.socket.quic

import com.elbevel.socket.TransportConfig
import com.elbevel.socket.udp.UdpSocket
import java.net.Inet6Address
import java.net.InetAddress
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select

/** The connection a race produced, and how the race went. */
internal class RacedQuicConnection(
    val connection: QuicConnection,
    val candidateRace: QuicCandidateRace,
)

/**
 * Resolves [peer] to its candidate endpoints and dials them through [engine], each
 * [CANDIDATE_STAGGER] after the previous (RFC 8305 style). The first to connect wins; the others
 * are cancelled or closed and reported as losses. One candidate, or a shared socket (which reaches
 * one peer at a time), is dialed alone.
 */
internal suspend fun connectRacing(
    engine: QuicEngine,
    binding: QuicClientBinding,
    peer: QuicPeer,
    quicOptions: QuicOptions,
    transport: TransportConfig,
    timeout: Duration,
): RacedQuicConnection {
    /**
     * Only Named peers are accepted; any other kind fails this cast.
     */
    val named = peer as QuicPeer.Named
    val candidates = resolveCandidates(named.hostname).map { QuicEndpoint(it, named.port) }
    if (candidates.size == 1 || binding is QuicClientBinding.Shared) {
        // A shared socket dials the candidate of its own address family.
        val ipv6 = ((binding as? QuicClientBinding.Shared)?.channel as? UdpSocket)?.localAddress?.host?.let { ':' in it }
        // Falls back to the first candidate when none matches the socket's family.
        val endpoint = candidates.firstOrNull { ipv6 == null || (':' in it.host) == ipv6 } ?: candidates.first()
        return RacedQuicConnection(
            engine.connect(binding, endpoint, named.hostname, quicOptions, transport, timeout),
            QuicCandidateRace.Unopposed(endpoint),
        )
    }
    return coroutineScope {
        val dials = candidates.mapIndexed { index, endpoint ->
            async {
                // runCatching keeps one failed dial from cancelling its siblings in
                // coroutineScope.
                runCatching {
                    // Example: candidate 0 starts at once, candidate 1 after 250ms and candidate 2
                    // after 500ms.
                    delay(CANDIDATE_STAGGER * index)
                    engine.connect(binding, endpoint, named.hostname, quicOptions, transport, timeout)
                }
            }
        }
        val losses = mutableListOf<QuicCandidateLoss>()
        val pending = candidates.indices.toMutableList()
        var winner: Pair<Int, QuicConnection>? = null
        while (winner == null) {
            // When every dial has failed, the cause of the first one to fail is thrown.
            if (pending.isEmpty()) throw losses.first().cause
            // Waits for whichever still-pending dial completes first.
            val (index, outcome) = select<Pair<Int, Result<QuicConnection>>> {
                pending.forEach { i -> dials[i].onAwait { i to it } }
            }
            pending.remove(index)
            outcome
                .onSuccess { winner = index to it }
                .onFailure { losses += QuicCandidateLoss(candidates[index], it) }
        }
        val (won, connection) = winner!!
        val beaten = CancellationException("${candidates[won]} won the race")
        // A dial that connected just before cancellation still returns a connection, which is
        // closed below.
        pending.forEach { dials[it].cancel(beaten) }
        pending.forEach { i ->
            val lost = runCatching { dials[i].await().getOrThrow() }
            // A loser that connected is closed but still recorded as a loss, with beaten as its
            // cause.
            lost.onSuccess { it.close() }
            losses += QuicCandidateLoss(candidates[i], lost.exceptionOrNull() ?: beaten)
        }
        RacedQuicConnection(connection, QuicCandidateRace.Raced(candidates[won], losses))
    }
}

/**
 * Literal addresses for [hostname], IPv6 first. `localhost` is the loopback of both families
 * (RFC 6761), whatever the hosts file lists.
 */
internal fun resolveCandidates(hostname: String): List<String> {
    // localhost always yields both loopbacks without consulting the resolver.
    val addresses = if (hostname.equals("localhost", ignoreCase = true)) {
        listOf(InetAddress.getByName("::1"), InetAddress.getByName("127.0.0.1"))
    } else {
        InetAddress.getAllByName(hostname).toList()
    }
    // The sort is stable, so resolver order is kept within each family. distinct drops repeated
    // literals.
    return addresses.sortedByDescending { it is Inet6Address }.map { it.hostAddress }.distinct()
}

/** Delay between starting one candidate and the next. */
private val CANDIDATE_STAGGER = 250.milliseconds
