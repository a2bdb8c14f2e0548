/*
 * Records whether a session ticket was issued, holding the ticket if so.
 */
package com.elbevel.socket.quic

public sealed interface QuicSessionTicketState {
    public data class Issued(
        val ticket: QuicSessionTicket,
    ) : QuicSessionTicketState

    public data object NotIssued : QuicSessionTicketState
}
