package com.elbevel.socket.quic

/** Which way a packet is travelling through the [ImpairingProxy]. */
enum class ImpairDirection {
    /**
     * Direction is paired with a per-packet index so a policy can impair one way only.
     */
    ClientToServer,
    ServerToClient,
}
