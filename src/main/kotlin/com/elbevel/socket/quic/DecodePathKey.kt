/*
 * Decodes a native socket address into a PathKey through QuicheApi accessors, and compares two
 * keys by address alone.
 */
@file:JvmName("PathKeyKt")

package com.elbevel.socket.quic

internal fun QuicheApi.decodePathKey(addr: Long): PathKey =
    when (sockAddrFamily(addr)) {
        4 ->
            PathKey(
                family = 4,
                port = sockAddrPort(addr),
                hi = 0L,
                lo = sockAddrV4(addr),
            )
        6 ->
            PathKey(
                family = 6,
                port = sockAddrPort(addr),
                hi = sockAddrV6Hi(addr),
                lo = sockAddrV6Lo(addr),
            )
        else -> PathKey(0, 0, 0L, 0L)
    }

/**
 * Ignores port, and keys of unknown family (0) never match, not even each other.
 */
internal fun PathKey.sameAddressAs(other: PathKey): Boolean =
    family != 0 && family == other.family && hi == other.hi && lo == other.lo
