package com.elbevel.socket.quic

/**
 * Whether the peer allows this endpoint to initiate connection migration.
 */
public sealed interface PeerMigrationPermission {
    /** The peer's permission is not known yet. */
    public data object NotYetNegotiated : PeerMigrationPermission

    /** The peer permits migration. */
    public data object Permitted : PeerMigrationPermission

    /** The peer forbids migration. */
    public data object Forbidden : PeerMigrationPermission
}
