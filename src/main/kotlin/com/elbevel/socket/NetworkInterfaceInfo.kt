package com.elbevel.socket

import com.elbevel.socket.transport.NetworkKind

/** The OS's index of a network interface. */
@JvmInline
public value class InterfaceIndex(public val value: Long)

/** One network interface as [enumerateNetworkInterfaces] reports it. */
public data class NetworkInterfaceInfo(
    val name: String,
    val index: InterfaceIndex,
    val kind: NetworkKind,
    /** Textual addresses, as the platform prints them. */
    val addresses: List<String>,
    val isUp: Boolean,
    val isLoopback: Boolean,
)
