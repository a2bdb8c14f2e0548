package com.elbevel.socket.testkit.osnet

/**
 * Radio registration state of the cellular modem.
 */
public enum class CellularRegistration { NotReported, InService, OutOfService, EmergencyOnly, PowerOff }
