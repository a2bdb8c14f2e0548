package com.elbevel.socket.testkit.osnet

/**
 * Cellular state of the device: either not reported at all, or the full set of
 * SIM, registration, data, roaming and bearer facts.
 */
public sealed interface CellularStatus {
  /**
   * No cellular facts at all. Each field of Reported also has its own NotReported case.
   */
  public data object NotReported : CellularStatus

  public data class Reported(
    val sim: SimState,
    val registration: CellularRegistration,
    val data: CellularData,
    val roaming: CellularRoaming,
    val bearer: CellularBearer,
  ) : CellularStatus
}
