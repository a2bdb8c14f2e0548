package com.elbevel.socket.quic

/**
 * Posts the result of opening a path for a migrate attempt back to the driver as a command.
 */
internal class PathOpened(
    /** The request that produced the attempt. */
    val migrate: QuicheCmd.Migrate,
    val attempt: MigrateAttempt,
    val outcome: PathOpenOutcome,
) : QuicheCmd
