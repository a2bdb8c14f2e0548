package com.elbevel.socket.quic

import kotlin.time.Duration

/**
 * How a migration request resolved for the caller.
 *
 * The outcome is either [Succeeded] or [Unmoved]. An [Unmoved.Impossible] is a structural fact
 * about the connection. An [Unmoved.Failed] is a typed failure of one switch attempt. An exhaustive
 * `when` over the sealed hierarchy keeps the two apart.
 */
public sealed interface MigrationResult {
    /**
     * The switch completed, and the connection now sends on [localEndpoint].
     */
    public data class Succeeded(
        public val localEndpoint: QuicLocalEndpoint,
    ) : MigrationResult

    /**
     * The connection was not moved to a new path.
     */
    public sealed interface Unmoved : MigrationResult {
        /**
         * A structural reason why migration cannot happen on this connection. Retrying without
         * reconfiguring the connection does not change the outcome.
         */
        public sealed interface Impossible : Unmoved {
            /**
             * The connection is the server end, which does not initiate a migration.
             */
            public data object ServerConnection : Impossible

            /**
             * The peer forbids migration on this connection.
             */
            public data object PeerForbids : Impossible

            /**
             * The local migration policy opted this connection out.
             */
            public data object PolicyForbids : Impossible

            /**
             * The backend cannot migrate this connection.
             */
            public data object BackendCannotMigrate : Impossible

            /**
             * The connection is closed.
             */
            public data object ConnectionClosed : Impossible
        }

        /**
         * A typed failure of the switch attempt. The caller must never treat it as a success.
         */
        public sealed interface Failed : Unmoved {
            /**
             * No endpoint could be selected for the migration.
             */
            public data object EndpointNotSelectable : Failed

            /**
             * The handshake is not yet confirmed. Retry after confirmation.
             */
            public data object HandshakeNotConfirmed : Failed

            /**
             * A migration is already in progress on this connection.
             */
            public data object AlreadyInProgress : Failed

            /**
             * No spare connection ID is available for the new path.
             */
            public data object NoSpareConnectionId : Failed

            /**
             * The new local socket could not be opened, and [cause] is the reason.
             */
            public data class LocalPathUnavailable(
                public val cause: Throwable,
            ) : Failed

            /**
             * Opening the new local socket did not complete within [budget].
             */
            public data class LocalPathOpenTimedOut(
                public val budget: Duration,
            ) : Failed

            /**
             * The new path was not validated.
             */
            public data object PathNotValidated : Failed

            /**
             * The path probe was rejected with [code].
             */
            public data class ProbeRejected(
                public val code: Int,
            ) : Failed

            /**
             * The switch was rejected with [code].
             */
            public data class SwitchRejected(
                public val code: Int,
            ) : Failed
        }
    }
}
