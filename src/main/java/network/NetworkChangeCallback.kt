package network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Each event ignores its network argument and reports the monitor's whole current status; the
 * state flow passes on only a status that differs from the last one.
 */
class NetworkChangeCallback(
    val monitor: NetworkMonitor,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        monitor.mutableNetworkState.value = monitor.currentNetworkStatus()
    }

    override fun onLost(network: Network) {
        monitor.mutableNetworkState.value = monitor.currentNetworkStatus()
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        monitor.mutableNetworkState.value = monitor.currentNetworkStatus()
    }
}
