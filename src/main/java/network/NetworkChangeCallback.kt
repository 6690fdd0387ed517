package network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Each event ignores its network argument and reports the monitor's whole current status, so
 * listeners may see repeats.
 */
class NetworkChangeCallback(
    val monitor: NetworkMonitor,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        monitor.listener.onNetworkChanged(monitor.currentNetworkStatus())
    }

    override fun onLost(network: Network) {
        monitor.listener.onNetworkChanged(monitor.currentNetworkStatus())
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        monitor.listener.onNetworkChanged(monitor.currentNetworkStatus())
    }
}
