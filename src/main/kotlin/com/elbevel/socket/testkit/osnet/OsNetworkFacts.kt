package com.elbevel.socket.testkit.osnet

import com.elbevel.socket.NetworkState

/**
 * What the OS showed beside one monitor verdict: the monitor's [state], the [cellular] facts and the
 * [links]. Equality is the de-duplication key of [OsNetWatch].
 */
public data class OsNetworkFacts(
    val state: NetworkState,
    val cellular: CellularStatus,
    val links: List<OsLink>,
) {
    /**
     * The `OS-NET` payload, with each link reduced to its scopes rather than its addresses, e.g.
     * `state=Offline cellular=NotReported links=eth0:v4=Global,v6=SiteLocal`; `links=none` when empty.
     */
    public val line: String
        get() = "state=$state cellular=$cellular links=" +
            links.joinToString(";") { "${it.name}:v4=${it.v4},v6=${it.v6}" }.ifEmpty { "none" }
}
