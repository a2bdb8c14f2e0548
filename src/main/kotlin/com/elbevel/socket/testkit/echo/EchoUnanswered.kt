package com.elbevel.socket.testkit.echo

/**
 * The unanswered probe range.
 *
 * Sealed: either nothing is unanswered ([None]) or a sequence range of unanswered
 * probes is named ([Some]).
 */
public sealed interface EchoUnanswered {
    /**
     * Reported when no probe is unanswered.
     */
    public data object None : EchoUnanswered

    /**
     * Names one range of probe sequence numbers, carrying both the count and the first and last
     * sequence.
     */
    public data class Some(
        val count: Int,
        val firstSeq: Int,
        val lastSeq: Int,
    ) : EchoUnanswered {
        /** e.g. `ECHO-UNANSWERED count=3 first=12 last=14` */
        public val line: String
            get() = "ECHO-UNANSWERED count=$count first=$firstSeq last=$lastSeq"
    }
}
