package com.elbevel.socket.quic.trace

/**
 * Consumer of engine trace records. The engine delivers one [emit] call per
 * trace line.
 */
public interface TraceSink {
    /**
     * Called once per trace line; each call carries a single line.
     */
    public fun emit(line: String)
}
