package com.elbevel.socket.testkit.osnet

/** One reading of an [OsNetworkSource]: the [cellular] facts and the interfaces as [links]. */
public data class OsNetworkReading(
    val cellular: CellularStatus,
    val links: List<OsLink>,
)
