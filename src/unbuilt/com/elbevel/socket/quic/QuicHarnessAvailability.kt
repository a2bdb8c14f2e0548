package com.elbevel.socket.quic

import com.elbevel.socket.testkit.skip.SkipReason

/**
 * Whether the QUIC test harness is available in the current test environment.
 */
public sealed interface QuicHarnessAvailability {
    /**
     * The harness can run in this environment.
     */
    public data object Available : QuicHarnessAvailability

    /**
     * Carries why the harness cannot run, so tests can report it when skipped.
     */
    public data class Unavailable(
        public val reason: SkipReason,
    ) : QuicHarnessAvailability
}
