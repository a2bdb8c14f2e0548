package com.elbevel.socket.transport

/** What a bounded outbound buffer does with a value when it is full. */
public sealed interface OverflowPolicy<out T> {
    /** The sender waits for room. */
    public data object Suspend : OverflowPolicy<Nothing>

    /** The oldest queued value is dropped to make room. */
    public data object DropOldest : OverflowPolicy<Nothing>

    /** The new value is dropped. */
    public data object DropLatest : OverflowPolicy<Nothing>
}
