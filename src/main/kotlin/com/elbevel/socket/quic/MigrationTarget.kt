package com.elbevel.socket.quic

/**
 * The local side that a same-connection migration moves the connection onto.
 */
public sealed interface MigrationTarget {
    /**
     * A specific local [host] and [port] to bind the new path to. The port must be in 1..65535.
     * Use [LocalAddress] to get an ephemeral port.
     */
    public data class LocalEndpoint(
        public val host: String,
        public val port: Int,
    ) : MigrationTarget {
        /**
         * Checks run at construction, so an invalid target never exists; a failed require throws
         * IllegalArgumentException.
         */
        init {
            require(host.isNotBlank()) { "host must not be blank" }
            // Port 0 is rejected because LocalAddress expresses an ephemeral port, giving each
            // target form one meaning.
            require(port in 1..65535) { "port must be in 1..65535; use LocalAddress for an ephemeral port" }
        }
    }

    /**
     * A local [host] to bind the new path to, with an ephemeral port.
     */
    public data class LocalAddress(
        public val host: String,
    ) : MigrationTarget {
        init {
            require(host.isNotBlank()) { "host must not be blank" }
        }
    }

    /**
     * A fresh local endpoint, with no host or port given by the caller.
     */
    public data object FreshLocalEndpoint : MigrationTarget
}
