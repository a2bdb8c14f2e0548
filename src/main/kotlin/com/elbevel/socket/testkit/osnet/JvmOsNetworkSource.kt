package com.elbevel.socket.testkit.osnet

import com.elbevel.socket.enumerateNetworkInterfaces

/**
 * An [OsNetworkSource] over this machine's interfaces as [enumerateNetworkInterfaces] reports them:
 * each interface that is up and not a loopback becomes an [OsLink]. The JVM sees no modem, so the
 * cellular facts are [CellularStatus.NotReported].
 */
public object JvmOsNetworkSource : OsNetworkSource {
    override val cellularSignal: CellularSignal = CellularSignal.NotReported

    /**
     * Interfaces are enumerated afresh on each call; down and loopback interfaces are dropped
     * before they become links.
     */
    override fun read(): OsNetworkReading =
        OsNetworkReading(
            cellular = CellularStatus.NotReported,
            links = enumerateNetworkInterfaces()
                .filter { it.isUp && !it.isLoopback }
                .map { OsLink(it.name, it.addresses) },
        )
}
