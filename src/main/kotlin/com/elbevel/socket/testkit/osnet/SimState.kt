package com.elbevel.socket.testkit.osnet

/**
 * State of the SIM card in the cellular modem.
 */
public enum class SimState { NotReported, Absent, Locked, NotReady, Ready }
