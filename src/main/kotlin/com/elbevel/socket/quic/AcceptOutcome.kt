package com.elbevel.socket.quic

/**
 * Outcome of [QuicheConnectionTable.acceptOrRefuse]: the result of trying to
 * accept a datagram whose CONNECTION_ID is not yet known. Exactly one of the
 * two arms is returned per call.
 *
 * - [Accepted] — a new [QuicheDriver] was created for the peer, and
 *   [serverScidKey] is the key it is registered under.
 * - [Refused] — no connection was created; the matched [drop] describes why
 *   the datagram was refused.
 */
internal sealed interface AcceptOutcome {
    /**
     * A new connection was accepted.
     *
     * @property driver the QUIC driver created for this peer.
     * @property serverScidKey the [ConnectionIdKey] the driver was registered
     *   under.
     */
    data class Accepted(val driver: QuicheDriver, val serverScidKey: ConnectionIdKey) : AcceptOutcome

    /**
     * The datagram was refused; [drop] is the matched [ServerDatagramDrop].
     */
    data class Refused(val drop: ServerDatagramDrop) : AcceptOutcome
}
