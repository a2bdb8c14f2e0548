package com.elbevel.socket.testkit.osnet

/**
 * How cellular signal information was obtained, if at all.
 */
public sealed interface CellularSignal {
  public data object Signalled : CellularSignal

  public data object Sampled : CellularSignal

  /**
   * Neither signalled nor sampled: no signal information was obtained.
   */
  public data object NotReported : CellularSignal
}
