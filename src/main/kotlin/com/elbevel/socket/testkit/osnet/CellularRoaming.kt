package com.elbevel.socket.testkit.osnet

/**
 * Roaming state of the cellular registration.
 */
public enum class CellularRoaming { NotReported, Home, Roaming }
