package com.elbevel.socket.testkit.osnet

/** Where an [OsNetWatch] reads the OS's own view of the network from. */
public interface OsNetworkSource {
    /** How this source obtains cellular facts; named in the `OS-NET-SOURCE` line. */
    public val cellularSignal: CellularSignal

    /** Read the OS's network facts now. Called on every sample, so it should be cheap. */
    public fun read(): OsNetworkReading
}
