package com.elbevel.socket.quic

import com.elbevel.buffer.BufferFactory
import com.elbevel.buffer.ReadBuffer
import com.elbevel.buffer.managed

/**
 * How a server scopes its QUIC session-ticket encryption keys across
 * endpoints that share a socket address.
 *
 * When multiple endpoints are bound to the same IP:port, each endpoint
 * must use the same session-ticket keys — otherwise a 0-RTT ticket minted
 * on endpoint A will be rejected when a peer reconnects to endpoint B.
 */
public sealed interface QuicSessionTicketKeys {
    /**
     * Keys are set individually on each endpoint and are not shared
     * between endpoints.
     */
    public data object PerServer : QuicSessionTicketKeys

    /**
     * Session-ticket key material meant to be shared by every endpoint
     * bound to the same address.
     *
     * This class does not verify that every endpoint on a given port uses
     * the same [Shared] instance; wiring this correctly is the caller's
     * responsibility.
     *
     * @param material exactly 48 bytes of key material ([KEY_BYTES]).
     *                 The bytes are copied — the caller may mutate or
     *                 zero their source buffer after construction.
     * @throws InvalidSessionTicketKeyException if `material` is not exactly
     *                                          [KEY_BYTES] bytes long.
     */
    public class Shared(
        material: ReadBuffer,
    ) : QuicSessionTicketKeys {
        /**
         * Holds exactly KEY_BYTES bytes; it is never written after init and is only handed out as
         * slices.
         */
        private val key: ReadBuffer

        init {
            // Slicing leaves the caller's buffer position untouched, so its bytes can still be
            // read afterwards and the size check sees only the remaining bytes.
            val source = material.slice()
            if (source.remaining() != KEY_BYTES) {
                throw InvalidSessionTicketKeyException(source.remaining())
            }
            // The key lives in its own buffer of exactly KEY_BYTES, so later changes to the
            // caller's buffer never reach it.
            val owned = BufferFactory.managed().allocate(KEY_BYTES)
            owned.write(source)
            // Flips the freshly written copy so reads start at byte 0; without this every slice
            // taken by material() would be empty.
            owned.resetForRead()
            key = owned
        }

        /**
         * Returns a fresh slice of the backing bytes with its own position
         * and limit. Reads on the returned slice do not affect the internal
         * copy or any other slice returned by this method.
         */
        public fun material(): ReadBuffer = key.slice()

        /**
         * The key bytes are kept out of logs and string output on purpose.
         */
        override fun toString(): String = "QuicSessionTicketKeys.Shared"

        public companion object {
            /** Required size of the key material, in bytes. */
            public const val KEY_BYTES: Int = 48
        }
    }
}
