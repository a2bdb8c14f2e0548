package com.elbevel.socket.quic

/**
 * State of an in-flight path migration on a client connection.
 */
public enum class MigrationPhase {
    /** No migration in progress. */
    None,

    /** PATH_CHALLENGE / PATH_RESPONSE exchange in progress. */
    Probing,

    /** New path validated. */
    Validated,

    /** Active path switched to the new path. */
    Migrated,

    /** Migration probe failed. */
    Failed,
}
