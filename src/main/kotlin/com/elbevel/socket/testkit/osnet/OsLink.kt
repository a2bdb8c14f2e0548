package com.elbevel.socket.testkit.osnet

/**
 * An OS network interface, identified by name, with its addresses as strings.
 */
public data class OsLink(
  val name: String,
  val addresses: List<String>,
) {
  /** Widest IPv4 scope among the addresses — [AddressScope.Absent] when none. */
  public val v4: AddressScope
    get() =
      addresses
        .filter { ':' !in it }
        .map { it.ipv4Scope() }
        .maxOrNull()
        ?: AddressScope.Absent

  /** Widest IPv6 scope among the addresses — [AddressScope.Absent] when none. */
  public val v6: AddressScope
    get() =
      addresses
        .filter { ':' in it }
        .map { it.ipv6Scope() }
        .maxOrNull()
        ?: AddressScope.Absent
}
