package com.elbevel.socket.quic

/** quiche's `quiche_path_event_type`, in its order. */
enum class QuichePathEventType {
    /**
     * Ordinals must follow quiche's order, so reordering or inserting entries breaks the mapping.
     */
    New,
    Validated,
    FailedValidation,
    Closed,
    ReusedSourceConnectionId,
    PeerMigrated,
}
