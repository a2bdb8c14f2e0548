package com.elbevel.socket.testkit.osnet

/**
 * Connectivity of the cellular data path, reported separately from [CellularRegistration].
 */
public enum class CellularData { NotReported, Disconnected, Connecting, Connected, Suspended }
