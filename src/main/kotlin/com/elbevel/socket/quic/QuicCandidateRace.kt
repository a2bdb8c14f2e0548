package com.elbevel.socket.quic

/**
 * How a connect resolved among its candidate endpoints: either a single
 * candidate with nothing competing, or a winner together with the candidates
 * that lost.
 */
public sealed interface QuicCandidateRace {
    /** No competing candidate was raced; this is the endpoint the connect used. */
    public data class Unopposed(
        val endpoint: QuicEndpoint,
    ) : QuicCandidateRace

    /**
     * The candidate that opened the session and every candidate that lost.
     * [lost] is never empty: a single candidate is represented by [Unopposed].
     */
    public data class Raced(
        val winner: QuicEndpoint,
        val lost: List<QuicCandidateLoss>,
    ) : QuicCandidateRace {
        /**
         * Construction fails with IllegalArgumentException on an empty list, so every Raced value
         * always has a winner and at least one loser to report.
         */
        init {
            require(lost.isNotEmpty()) {
                "a race has at least one losing candidate; one candidate is Unopposed"
            }
        }
    }
}
