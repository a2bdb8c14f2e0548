package com.elbevel.socket.quic

import com.elbevel.socket.udp.DatagramSendError
import kotlin.time.Duration

/**
 * The result of one send.
 */
public sealed interface SendOutcome {
    /**
     * Carries no data; only Failed and Stalled say what went wrong.
     */
    data object Sent : SendOutcome

    /** The send failed with the given typed error. */
    data class Failed(
        public val error: DatagramSendError,
    ) : SendOutcome

    /**
     * The send stalled; [after] is the duration it stalled after.
     */
    data class Stalled(
        public val after: Duration,
    ) : SendOutcome
}
