package com.elbevel.socket.quic

/**
 * Keeps [owner] reachable past a borrow: entering its monitor requires the
 * object to still be alive at this point.
 */
internal fun reachabilityFence(owner: Any) {
    // The empty block does no work; it only needs the owner to be alive when the monitor is
    // entered.
    synchronized(owner) {}
}
