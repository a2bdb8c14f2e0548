package com.elbevel.socket

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import com.elbevel.socket.transport.NetworkId
import com.elbevel.socket.transport.NetworkKind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Map the `NetworkCapabilities` facts to a [NetworkState] as a pure synthetic-input
 * function. Not-internet → `LinkLocal`, captive portal → `Blocked(CaptivePortal)`,
 * suspended or blocked for this app → `Blocked(Suspended)`, validated → `Confirmed`;
 * only internet-and-not-suspended-but-not-yet-validated is `Pending`.
 */
fun androidNetworkState(
    id: NetworkId,
    hasInternet: Boolean,
    hasValidated: Boolean,
    hasCaptivePortal: Boolean,
    notSuspended: Boolean,
    blockedForApp: Boolean,
): NetworkState {
    // Checked first, so a network without internet is LinkLocal even if it also reports a captive
    // portal or suspension.
    if (!hasInternet) return NetworkState.LinkLocal(id)
    // A captive portal outranks suspension, so a network that is both reports CaptivePortal.
    if (hasCaptivePortal) {
        return NetworkState.Routable(id, InternetAccess.Observed.Blocked(BlockReason.CaptivePortal))
    }
    // notSuspended is a positive flag, so false here means suspended; blockedForApp alone is
    // enough.
    if (!notSuspended || blockedForApp) {
        // Suspended or blocked for this app: routable, but not carrying traffic.
        return NetworkState.Routable(id, InternetAccess.Observed.Blocked(BlockReason.Suspended))
    }
    // Validation is only consulted once every blocking case is ruled out.
    return if (hasValidated) {
        NetworkState.Routable(id, InternetAccess.Observed.Confirmed)
    } else {
        NetworkState.Routable(id, InternetAccess.Observed.Pending)
    }
}

/**
 * Map the `NetworkCapabilities` transport facts to a [NetworkId]. When
 * [hasVpn] is set, the kind is a [NetworkKind.Vpn] over the underlying
 * transports. Without any known transport the id is [NetworkId.Unidentified].
 */
fun androidNetworkId(
    hasWifi: Boolean,
    hasCellular: Boolean,
    hasEthernet: Boolean,
    hasVpn: Boolean,
    handle: Long,
): NetworkId {
    val kind = when {
        // VPN outranks physical transports. With none reported, the set is empty and the id is
        // still a Vpn link, not Unidentified.
        hasVpn -> NetworkKind.Vpn(
            buildSet {
                if (hasWifi) add(NetworkKind.Wifi)
                if (hasCellular) add(NetworkKind.Cellular)
                if (hasEthernet) add(NetworkKind.Ethernet)
            },
        )
        // With several physical transports and no VPN, Wi-Fi wins over cellular, then Ethernet.
        hasWifi -> NetworkKind.Wifi
        hasCellular -> NetworkKind.Cellular
        hasEthernet -> NetworkKind.Ethernet
        else -> return NetworkId.Unidentified
    }
    return NetworkId.Link(kind, handle)
}

/**
 * Map a reported signal strength to a [LinkQuality]. A null reading or
 * [Int.MIN_VALUE] (unspecified) means "no signal", which is
 * [LinkQuality.Unavailable], not a measured value.
 */
fun androidLinkQuality(signalStrength: Int?): LinkQuality =
    if (signalStrength == null || signalStrength == Int.MIN_VALUE) LinkQuality.Unavailable else LinkQuality.Rssi(signalStrength)

/**
 * Whether an update for [candidateHandle] should mutate the active-network
 * state. A default-tracking monitor ([tracksDefaultNetwork]) accepts every event.
 * Otherwise, while neither [activeHandle] nor [trackedHandle] is known, the first
 * network reported is adopted; after that only events for [activeHandle] or
 * [trackedHandle] are accepted.
 */
fun acceptsNetworkUpdate(
    tracksDefaultNetwork: Boolean,
    candidateHandle: Long,
    activeHandle: Long?,
    trackedHandle: Long?,
): Boolean = when {
    tracksDefaultNetwork -> true
    activeHandle == null && trackedHandle == null -> true
    else -> (activeHandle != null && candidateHandle == activeHandle) ||
        (trackedHandle != null && candidateHandle == trackedHandle)
}

/** Construct (without installing) an Android [NetworkMonitor]. */
fun NetworkMonitor.Companion.android(context: Context): NetworkMonitor =
    AndroidNetworkMonitor(context)

/**
 * Installs an Android [NetworkMonitor] as [NetworkMonitor.installProcessDefault]
 * (and registers the application context). Call once from app init with any
 * `Context`; the application context is used for the monitor.
 */
fun NetworkMonitor.Companion.installAndroidContext(context: Context) {
    // Throws NullPointerException if the context has no application context.
    val appContext = context.applicationContext!!
    installAndroidApplicationContext(appContext)
    installProcessDefault(android(appContext))
}

/** The application context installed by [installAndroidContext]; held untyped so the JVM never loads Android classes. */
@Volatile private var installedApplicationContext: Any? = null

internal fun NetworkMonitor.Companion.installAndroidApplicationContext(context: Context) {
    installedApplicationContext = context
}

/** The Android monitor when an application context is installed, else null (the plain JVM). */
internal fun NetworkMonitor.Companion.androidOrNull(): NetworkMonitor? {
    val context = installedApplicationContext ?: return null
    return android(context as Context)
}

/**
 * [NetworkMonitor] over `ConnectivityManager`'s default-network callback: each callback is mapped
 * through [androidNetworkId], [androidNetworkState] and [androidLinkQuality] and recorded as an
 * observation.
 */
internal class AndroidNetworkMonitor(context: Context) : NetworkMonitor {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val current = MutableStateFlow<NetworkState>(NetworkState.Unknown)
    private val relay = ObservationRelay(current)
    private val quality = MutableStateFlow<LinkQuality>(LinkQuality.Unavailable)

    // Callbacks arrive on the ConnectivityThread; these are only touched under the monitor's lock.
    private var activeHandle: Long? = null
    private var capabilities: NetworkCapabilities? = null
    private var blockedForApp = false

    override val state: StateFlow<NetworkState> = current.asStateFlow()
    override val capability: MonitorCapability =
        MonitorCapability(MonitorMechanism.PlatformSignalled, ReachResolution.RouteAndInternet)
    override val observationCount: StateFlow<Long> get() = relay.count
    override val observations: Flow<NetworkObservation> get() = relay.observations
    override val linkQuality: StateFlow<LinkQuality> = quality.asStateFlow()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = update(network) {
            capabilities = connectivity.getNetworkCapabilities(network) ?: capabilities
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) =
            update(network) { capabilities = networkCapabilities }

        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) =
            update(network) { blockedForApp = blocked }

        override fun onLost(network: Network) = synchronized(this@AndroidNetworkMonitor) {
            if (network.networkHandle != activeHandle) return
            activeHandle = null
            capabilities = null
            blockedForApp = false
            quality.value = LinkQuality.Unavailable
            relay.record(NetworkState.Offline)
        }
    }

    init {
        connectivity.registerDefaultNetworkCallback(callback)
    }

    private fun update(network: Network, change: () -> Unit) = synchronized(this) {
        val handle = network.networkHandle
        if (!acceptsNetworkUpdate(true, handle, activeHandle, null)) return
        if (handle != activeHandle) {
            // A new default network: nothing learnt about the previous one applies.
            activeHandle = handle
            capabilities = null
            blockedForApp = false
        }
        change()
        val caps = capabilities ?: return
        val id = androidNetworkId(
            hasWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            hasCellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            hasEthernet = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
            hasVpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            handle = handle,
        )
        quality.value = androidLinkQuality(caps.signalStrength)
        relay.record(
            androidNetworkState(
                id,
                hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                hasValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                hasCaptivePortal = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL),
                notSuspended = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED),
                blockedForApp = blockedForApp,
            ),
        )
    }

    override fun close() {
        connectivity.unregisterNetworkCallback(callback)
    }
}
