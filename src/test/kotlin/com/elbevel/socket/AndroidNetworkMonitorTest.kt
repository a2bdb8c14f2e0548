/*
 * Runs under Robolectric and installs the application context, so the default monitor is the
 * Android one. It then calls the shadow ConnectivityManager's registered callbacks for one Wi-Fi
 * network and checks that the monitor's state follows: routable with pending internet access when
 * the network becomes available, confirmed once the validated capability arrives, and offline when
 * the network is lost.
 */
package com.elbevel.socket

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.elbevel.socket.transport.NetworkId
import com.elbevel.socket.transport.NetworkKind
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AndroidNetworkMonitorTest {
    @Test
    fun defaultMonitorFollowsTheDefaultNetworkUntilLost() {
        val app = RuntimeEnvironment.getApplication()
        NetworkMonitor.installAndroidContext(app)
        val monitor = assertIs<AndroidNetworkMonitor>(NetworkMonitor.default())
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The expected id is built from this shadow network's handle, so the test does not depend
        // on any particular handle value.
        val network = ShadowNetwork.newInstance(7)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
        connectivity.setNetworkCapabilities(network, caps)
        val id = NetworkId.Link(NetworkKind.Wifi, network.networkHandle)

        // Every registered callback is invoked directly. At this point the network has INTERNET
        // but not VALIDATED, and the test expects that to map to Pending.
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        assertEquals(NetworkState.Routable(id, InternetAccess.Observed.Pending), monitor.state.value)

        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
        assertEquals(NetworkState.Routable(id, InternetAccess.Observed.Confirmed), monitor.state.value)

        connectivity.networkCallbacks.forEach { it.onLost(network) }
        assertEquals(NetworkState.Offline, monitor.state.value)
        monitor.close()
    }
}
