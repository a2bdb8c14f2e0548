/*
 * Projects a close reason onto its carried QuicError, so callers can read the peer's or local
 * side's error without matching each variant.
 */
package com.elbevel.socket.quic

/** `null` for `Graceful` / `Unspecified`. */
internal val QuicCloseReason.errorOrNull: QuicError?
    get() =
        when (this) {
            is QuicCloseReason.ByPeer -> error
            is QuicCloseReason.ByLocal -> error
            QuicCloseReason.Graceful, QuicCloseReason.Unspecified -> null
        }
