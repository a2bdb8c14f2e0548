package com.elbevel.socket.testkit.osnet

import com.elbevel.socket.testkit.walk.isDottedQuad

/**
 * Scope of an IPv4 literal (a `/len` suffix is ignored): 169.254/16 and loopback 127/8 are
 * [AddressScope.LinkLocal]; 10/8, 172.16/12 and 192.168/16 are [AddressScope.SiteLocal]; any other
 * address is [AddressScope.Global]. Text that is no IPv4 literal is [AddressScope.Absent]. The literal
 * is parsed, never resolved.
 */
internal fun String.ipv4Scope(): AddressScope {
    val literal = substringBefore('%').substringBefore('/')
    if (!literal.isDottedQuad()) return AddressScope.Absent
    // isDottedQuad has already checked four decimal octets of at most 255, so toInt cannot throw;
    // only the first two octets decide the scope.
    val (a, b) = literal.split('.').map { it.toInt() }
    return when {
        a == 169 && b == 254 || a == 127 -> AddressScope.LinkLocal
        a == 10 || a == 172 && b in 16..31 || a == 192 && b == 168 -> AddressScope.SiteLocal
        else -> AddressScope.Global
    }
}

/**
 * Scope of an IPv6 literal, compressed (`::1`) or not (`0:0:0:0:0:0:0:1`, as the JDK prints it); a
 * `%zone` or `/len` suffix is ignored: fe80::/10 and loopback ::1 are [AddressScope.LinkLocal];
 * fc00::/7 (ULA) and fec0::/10 are [AddressScope.SiteLocal]; any other address is
 * [AddressScope.Global]. Text that is no IPv6 literal is [AddressScope.Absent].
 */
internal fun String.ipv6Scope(): AddressScope {
    val groups = substringBefore('%').substringBefore('/').ipv6Groups() ?: return AddressScope.Absent
    val first = groups[0]
    return when {
        // The 0xffc0 mask keeps the top ten bits, so every first group from fe80 to febf matches
        // fe80::/10.
        first and 0xffc0 == 0xfe80 || groups == LOOPBACK_V6 -> AddressScope.LinkLocal
        // The 0xfe00 mask keeps the top seven bits, so both fc00 and fd00 match fc00::/7.
        first and 0xfe00 == 0xfc00 || first and 0xffc0 == 0xfec0 -> AddressScope.SiteLocal
        else -> AddressScope.Global
    }
}

private val LOOPBACK_V6 = List(7) { 0 } + 1

/** The eight 16-bit groups of an IPv6 literal, with `::` expanded; `null` when it is none. */
private fun String.ipv6Groups(): List<Int>? {
    val halves = split("::")
    if (halves.size > 2) return null
    val parts = halves.map { half ->
        if (half.isEmpty()) return@map emptyList()
        half.split(':').map { group ->
            if (group.length !in 1..4 || group.any { Character.digit(it, 16) < 0 }) return null
            group.toInt(16)
        }
    }
    val given = parts.sumOf { it.size }
    return when {
        halves.size == 1 && given == 8 -> parts[0]
        // "::" must stand for at least one zero group, so "fe80::1" gives two groups plus six
        // zeros.
        halves.size == 2 && given < 8 -> parts[0] + List(8 - given) { 0 } + parts[1]
        else -> null
    }
}
