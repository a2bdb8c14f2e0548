package com.elbevel.socket.quic

import com.elbevel.socket.NetworkMonitor

/** Whether a client connection may migrate, and whether it does so by itself. */
public enum class MigrationPolicy {
    /** [QuicScope.migrate] reports [MigrationResult.Unmoved.Impossible.PolicyForbids]. */
    Forbidden,

    /** Only [QuicScope.migrate] moves the connection. */
    Manual,

    /** The connection also migrates itself when the network changes or the path goes silent. */
    Automatic,
}

/** Which [NetworkMonitor] a connection follows. */
public sealed interface NetworkMonitorSource {
    /** The process-wide default ([com.elbevel.socket.processDefault]). */
    public data object ProcessDefault : NetworkMonitorSource

    /** The caller's [monitor]. */
    public class Supplied(
        public val monitor: NetworkMonitor,
    ) : NetworkMonitorSource
}

/** What set off an automatic migration attempt. */
public sealed interface MigrationTrigger {
    /** The monitor reported a new routable link. */
    public data object LinkChanged : MigrationTrigger

    /** The peer stopped answering on the current path. */
    public data object PathStoppedAnswering : MigrationTrigger
}
