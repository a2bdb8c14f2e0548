package com.elbevel.socket.quic

/**
 * Identifies a single QUIC stream within a [QuicConnection].
 *
 * QUIC stream IDs are 62-bit unsigned integers (stored in a [Long]) with two low
 * bits that encode the stream's initiator and direction:
 *
 * | Low bits | Initiator | Direction      |
 * |----------|-----------|----------------|
 * | `0b00`   | Client    | Bidirectional  |
 * | `0b01`   | Server    | Bidirectional  |
 * | `0b10`   | Client    | Unidirectional |
 * | `0b11`   | Server    | Unidirectional |
 *
 * @property id the raw stream id (62-bit unsigned; non-negative required).
 */
@JvmInline
public value class QuicStreamId(
    public val id: Long,
) : Comparable<QuicStreamId> {
    /**
     * Negative values are rejected, because the low-bit tests below would give meaningless results
     * for them.
     */
    init {
        require(id >= 0) { "Stream ID must be non-negative, got $id" }
    }

    /** True if the client initiated this stream (low bit is 0). */
    public val isClientInitiated: Boolean get() = (id and 0x1L) == 0L

    /** True if the server initiated this stream (low bit is 1). */
    public val isServerInitiated: Boolean get() = !isClientInitiated

    /** True for bidirectional streams (second-lowest bit is 0). */
    public val isBidirectional: Boolean get() = (id and 0x2L) == 0L

    /** True for unidirectional streams. */
    public val isUnidirectional: Boolean get() = !isBidirectional

    /**
     * Orders by the raw id, so streams of every type fall into one numeric order. For example, 2
     * comes before 4 even though 2 is unidirectional.
     */
    override fun compareTo(other: QuicStreamId): Int = id.compareTo(other.id)

    /**
     * The name is kept in the string so that logs can tell a stream id from a plain number.
     */
    override fun toString(): String = "QuicStreamId($id)"
}
