package com.elbevel.socket.quic

import com.elbevel.socket.NetworkMonitor
import com.elbevel.socket.canRouteOffLink
import com.elbevel.socket.networkId
import com.elbevel.socket.processDefault
import com.elbevel.socket.quic.trace.TraceCapture
import com.elbevel.socket.transport.NetworkId
import kotlin.comparisons.minOf
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * What the [NetworkMonitor] currently reports about the local link, as far as auto-migration
 * is concerned.
 */
internal sealed interface ObservedLink {
    /** A populated, routable link was observed — migrate to it. */
    data class Link(
        val id: NetworkId,
    ) : ObservedLink

    /** Not migratable: off-link, or carrying no id to de-duplicate on. */
    data object None : ObservedLink
}

/** The [NetworkMonitor] that [source] stands for. */
fun resolveNetworkMonitor(source: NetworkMonitorSource): NetworkMonitor =
    when (source) {
        NetworkMonitorSource.ProcessDefault -> NetworkMonitor.processDefault()
        is NetworkMonitorSource.Supplied -> source.monitor
    }

private val NetworkMonitor.observedLink: ObservedLink
    get() {
        // This is a single snapshot taken when read, so it can differ from the value that fired
        // the trigger.
        val current = state.value
        return if (current.canRouteOffLink && current.networkId != NetworkId.Unidentified) {
            ObservedLink.Link(current.networkId)
        } else {
            ObservedLink.None
        }
    }

/**
 * Whether this attachment is already on [id].
 */
private fun Attachment.isAlready(id: NetworkId): Boolean =
    this is Attachment.On && this.id == id

/**
 * Whether [id] names a different link from the one this attachment is on. Always `false` while
 * no link is attached yet.
 */
internal infix fun Attachment.isNewsComparedTo(id: NetworkId): Boolean = this is Attachment.On && this.id != id

/**
 * Opt-in auto-migration: on every new populated link observation, or when the peer stops
 * answering on the current path, try to move [connection] onto the observed link.
 *
 * Does nothing unless [QuicOptions.migration] is [MigrationPolicy.Automatic], and nothing when
 * [monitor] is [NetworkMonitor.alwaysAvailable]. The collector runs on [connection]'s scope.
 */
internal fun wireAutoMigration(
    quicOptions: QuicOptions,
    connection: QuicConnection,
    monitor: NetworkMonitor,
    pathLiveness: StateFlow<PathLiveness>,
    capture: TraceCapture,
) {
    // The exhaustive `when` makes any new policy be classified here before it compiles.
    when (quicOptions.migration) {
        MigrationPolicy.Forbidden, MigrationPolicy.Manual -> return
        MigrationPolicy.Automatic -> {}
    }
    // This is an identity check against the shared instance. A different always-up monitor would
    // still be wired.
    if (monitor === NetworkMonitor.alwaysAvailable) {
        return // no OS link changes to follow
    }
    // Both triggers — a new populated link and a path the peer has stopped answering — feed one
    // sequential collector, so attempts never overlap.
    val link = monitor.state
        .filter { it.canRouteOffLink }
        .map { it.networkId }
        .filter { it != NetworkId.Unidentified }
        .distinctUntilChanged()
    connection.launch(CoroutineName("quic-client/auto-migration")) {
        var attachedTo: Attachment = Attachment.AwaitingBaseline
        // StateFlow never re-emits an equal value, so an unchanged silent verdict triggers only once
        // until liveness changes again.
        merge(LinkChangedFlow(link), PathStoppedFlow(pathLiveness)).collect { trigger ->
            val observedLink = monitor.observedLink as? ObservedLink.Link ?: return@collect
            val current = attachedTo
            // The first usable observation only records a baseline and never migrates. Either
            // trigger can supply it, including a silent-path report.
            if (current == Attachment.AwaitingBaseline) {
                // The first populated link is the one the connection is already on.
                attachedTo = Attachment.On(observedLink.id)
                return@collect
            }
            val shouldAttach =
                when (trigger) {
                    // Stays false while a link with the same id is observed, so a repeated
                    // populated observation never causes a migration.
                    MigrationTrigger.LinkChanged -> current isNewsComparedTo observedLink.id
                    // A silent path is only retried while the monitor still reports the same link.
                    // If the link has changed, the LinkChanged trigger handles it instead.
                    MigrationTrigger.PathStoppedAnswering -> current.isAlready(observedLink.id)
                }
            if (!shouldAttach) {
                return@collect
            }
            // The attempt's outcome replaces the attachment. This collector runs sequentially, so
            // the next trigger is only handled after all backoff retries finish.
            attachedTo = connection.attemptMigrationWithBackoff(
                trigger,
                observedLink,
                monitor,
                pathLiveness,
                capture,
            )
        }
    }
}

/**
 * Doubling retry schedule for stalled attempts, starting at 250ms and capped at a minute — a
 * never-recovering path is probed at a decreasing rate instead of in a hot loop.
 */
internal fun backoffBeforeAttempt(attempt: Int): Duration = minOf(250.milliseconds * (1 shl (attempt - 1).coerceAtMost(BACKOFF_SHIFT_CAP)), RETRY_BACKOFF_CEILING)

/**
 * Waits out [backoff], returning early when the monitor reports a link other than the one
 * [attempting] is on, or — under [MigrationTrigger.PathStoppedAnswering] — when the current
 * path is answering again. Returns `true` when the whole [backoff] elapsed.
 *
 * Under [MigrationTrigger.LinkChanged] recovery cannot end the wait — that event's signal IS a
 * new link, so "the old path recovered" carries no information about it.
 */
private suspend fun awaitRetrySlot(
    trigger: MigrationTrigger,
    monitor: NetworkMonitor,
    pathLiveness: StateFlow<PathLiveness>,
    attempting: Attachment,
    backoff: Duration,
): Boolean =
    withTimeoutOrNull(backoff) {
        // `first()` finishes on whichever source emits first. The timeout yields null only when
        // neither source emits, which is what makes the function return true.
        merge(
            monitor.state
                .filter { it.canRouteOffLink && it.networkId != NetworkId.Unidentified }
                .map { it.networkId }
                .filter { attempting isNewsComparedTo it }
                .map { },
            when (trigger) {
                MigrationTrigger.LinkChanged -> {
                    // This never emits, so under LinkChanged only a different link can cut the
                    // wait short.
                    emptyFlow<Unit>()
                }

                MigrationTrigger.PathStoppedAnswering -> {
                    // Recovery requires a Fresh verdict with no silent path. An unchanged stale
                    // state does not end the wait.
                    pathLiveness
                        .filter {
                            it
                                .verdict == LivenessVerdict.Fresh &&
                                !it.hasSilentPath
                        }.map { }
                }
            },
        ).first()
    } == null

/**
 * Whether a failed attempt may be retried on the capped backoff without any new observation.
 * The exhaustive `when` forces every new failure reason to be classified here.
 */
internal fun MigrationResult.Unmoved.Failed.retryableWithoutNewInformation(): Boolean =
    when (this) {
        // Retrying cannot make the endpoint selectable.
        MigrationResult.Unmoved.Failed.EndpointNotSelectable -> {
            // Retrying on the timer alone would repeat the same refusal, so only a new observation
            // starts another attempt.
            false
        }

        // Another migration is still settling; a later attempt can go through.
        MigrationResult.Unmoved.Failed.AlreadyInProgress -> {
            // Waiting out the backoff gives the in-flight migration time to finish.
            true
        }

        // Conditions that can clear on their own while the connection settles.
        MigrationResult.Unmoved.Failed.HandshakeNotConfirmed,
        MigrationResult.Unmoved.Failed.NoSpareConnectionId,
        MigrationResult.Unmoved.Failed.PathNotValidated,
        -> {
            true
        }

        is MigrationResult.Unmoved.Failed.LocalPathUnavailable -> {
            // The local path can become available once the OS settles the link.
            true
        }

        is MigrationResult.Unmoved.Failed.LocalPathOpenTimedOut -> {
            true
        }

        is MigrationResult.Unmoved.Failed.ProbeRejected -> {
            true
        }

        is MigrationResult.Unmoved.Failed.SwitchRejected -> {
            true
        }
    }

/**
 * Capping the shift at 20 keeps `1 shl` inside Int range for any large attempt count, and 250ms ×
 * 2^20 is far past the 60s ceiling anyway. Attempts count from 1: attempt 1 waits 250ms, attempt 3
 * waits 1s, and attempt 9 would be 64s, which becomes 60s.
 */
private const val BACKOFF_SHIFT_CAP = 20

/** Upper bound on the retry backoff. */
private val RETRY_BACKOFF_CEILING = 60.seconds

/**
 * Tries to move the connection onto [observedLink] (a fresh local endpoint), retrying a failure that
 * may clear by itself on the doubling [backoffBeforeAttempt] schedule until a new observation cuts
 * the wait short. Every outcome is recorded in the trace. The result is the attachment the collector
 * keeps: the observed link, whether or not the connection could follow it, so only news starts
 * another attempt.
 */
internal suspend fun QuicConnection.attemptMigrationWithBackoff(
    trigger: MigrationTrigger,
    observedLink: ObservedLink.Link,
    monitor: NetworkMonitor,
    pathLiveness: StateFlow<PathLiveness>,
    capture: TraceCapture,
): Attachment {
    val attempting = Attachment.On(observedLink.id)
    var attempt = 1
    while (true) {
        val result = migrate(MigrationTarget.FreshLocalEndpoint)
        (capture as? TraceCapture.On)?.recorder?.migration(trigger, result)
        if (result !is MigrationResult.Unmoved.Failed || !result.retryableWithoutNewInformation()) return attempting
        if (!awaitRetrySlot(trigger, monitor, pathLiveness, attempting, backoffBeforeAttempt(attempt++))) return attempting
    }
}
