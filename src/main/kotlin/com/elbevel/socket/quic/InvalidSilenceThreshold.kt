package com.elbevel.socket.quic

/**
 * Thrown when a silence threshold is configured outside the usable range.
 * [IllegalArgumentException] because the contract is a caller contract.
 */
class InvalidSilenceThreshold internal constructor(
    /** Which floor was crossed. */
    val problem: Problem,
    /** The configured value as the consumer wrote it, so a message names what was sent. */
    val rejected: String,
) : IllegalArgumentException("$problem: $rejected") {
    /**
     * The message prefix is the Problem name, so renaming a constant changes every thrown message.
     */
    enum class Problem {
        /** Too few consecutive expiries. */
        NotEnoughExpiries,

        /** No positive minimum observation period. */
        NoTimeFloor,

        /** The patience is shorter than the floor. */
        PatienceUnderFloor,
    }
}
