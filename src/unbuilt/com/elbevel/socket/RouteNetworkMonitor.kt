package com.elbevel.socket

/**
 * A routing-socket monitor that opens a raw `PF_ROUTE` socket and starts monitoring as soon as
 * it is constructed.
 */
class RouteNetworkMonitor : FfmRoutingSocketNetworkMonitor() {
    init {
        // Monitoring begins in the constructor, so no separate start call is needed after creating
        // an instance.
        start()
    }

    override fun openRoutingSocket(): Int = Libc.socket(PF_ROUTE, SOCK_RAW, 0)

    private companion object {
        // BSD <sys/socket.h> values.
        const val PF_ROUTE = 17
        // Raw socket type; protocol 0 selects all address families.
        const val SOCK_RAW = 3
    }
}
