package com.elbevel.socket.testkit.osnet

/**
 * Radio-access technology carrying cellular data, grouped by generation.
 */
public sealed interface CellularBearer {
  /**
   * The platform gave no bearer value at all, as distinct from None, which is a reported absence.
   */
  public data object NotReported : CellularBearer

  /**
   * A bearer was reported, and no cellular data bearer is present.
   */
  public data object None : CellularBearer

  /** 2G GSM-family data. */
  public data object Gsm : CellularBearer

  /** 3G data. */
  public data object Umts : CellularBearer

  /** CDMA-family data. */
  public data object Cdma : CellularBearer

  /** 4G LTE. */
  public data object Lte : CellularBearer

  /** 5G NR. */
  public data object Nr : CellularBearer

  /** A bearer not mapped above; [raw] keeps the platform's name for it. */
  public data class Other(val raw: String) : CellularBearer
}
