package com.elbevel.socket.testsuite.harness

/** Direction of relayed traffic; [wire] is its name on the wire. */
public enum class RelayDirection(
    public val wire: String,
) {
    /**
     * These strings are what gets sent, so renaming a constant does not change the protocol.
     */
    ClientToServer("clientToServer"),
    ServerToClient("serverToClient"),
}
