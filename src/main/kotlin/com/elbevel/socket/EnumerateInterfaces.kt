package com.elbevel.socket

import com.elbevel.socket.transport.NetworkKind

import java.net.NetworkInterface

/**
 * Return every current network interface as a [NetworkInterfaceInfo], via
 * [NetworkInterface]. Any failure while enumerating yields an empty list.
 */
fun enumerateNetworkInterfaces(): List<NetworkInterfaceInfo> =
    try {
        // getNetworkInterfaces returns null when there are none, which yields an empty list.
        NetworkInterface.getNetworkInterfaces()
            ?.iterator()
            ?.asSequence()
            ?.map { nif ->
                val idx = nif.index
                // The hash fallback can be negative or collide between names. isUp and isLoopback
                // failures default to false instead of dropping the interface.
                NetworkInterfaceInfo(
                    nif.name,
                    // Negative index means unknown; fall back to a name-derived value.
                    InterfaceIndex(if (idx >= 0) idx.toLong() else nif.name.hashCode().toLong()),
                    NetworkKind.Other(nif.name),
                    nif.inetAddresses.iterator().asSequence()
                        .mapNotNull { it.hostAddress }
                        .filter { it.isNotEmpty() }
                        .toList(),
                    runCatching { nif.isUp }.getOrDefault(false),
                    runCatching { nif.isLoopback }.getOrDefault(false),
                )
            }
            ?.toList()
            ?: emptyList()
    } catch (e: Exception) {
        // A failure partway through discards interfaces already read.
        emptyList()
    }
