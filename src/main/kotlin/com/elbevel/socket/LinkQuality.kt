package com.elbevel.socket

/** Quality estimate of the current link. */
public sealed interface LinkQuality {
    /** No measurement is available. */
    public data object Unavailable : LinkQuality

    /** A received signal strength, in dBm. */
    public data class Rssi(val dbm: Int) : LinkQuality
}
