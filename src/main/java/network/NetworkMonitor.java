/*
 * Classifies the device's active connection into a NetworkSnapshot made of a NetworkQuality and a
 * Chinese display label. The result is published through a read-only StateFlow backed by a mutable
 * one, which is seeded with the classification taken at construction. The monitor also holds a
 * NetworkChangeCallback created with a reference to itself, and a volatile callbackRegistered flag
 * whose writes are visible across threads.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import app.session.NetworkQuality;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class NetworkMonitor {
    public final ConnectivityManager connectivityManager;
    public final MutableStateFlow<NetworkSnapshot> mutableNetworkState;
    public final StateFlow<NetworkSnapshot> networkState;
    /**
     * Volatile so that a write from one thread is seen by reads on other threads without locking.
     */
    public volatile boolean callbackRegistered;
    public final NetworkChangeCallback networkCallback;

    public NetworkMonitor(Context context) {
        // Uses the application context, so the monitor does not keep whatever Context was passed
        // in.
        this.connectivityManager = context.getApplicationContext().getSystemService(ConnectivityManager.class);
        // The snapshot must be taken before the state flow exists, since it is the flow's
        // starting state.
        NetworkSnapshot currentNetworkStatus = currentNetworkStatus();
        this.mutableNetworkState = StateFlowKt.MutableStateFlow(currentNetworkStatus);
        this.networkState = FlowKt.asStateFlow(this.mutableNetworkState);
        // The callback is created last, after both flows exist, since it receives this monitor.
        this.networkCallback = new NetworkChangeCallback(this);
    }

    /**
     * Any of three cases gives OFFLINE: no active network, no capabilities for it, or no INTERNET
     * capability. Otherwise, a network that is not validated gives POOR with a restricted label, a
     * weak link gives POOR with a weak label, and anything else gives GOOD with only the transport
     * label.
     */
    public final NetworkSnapshot currentNetworkStatus() {
        boolean hasCapability;
        int linkDownstreamBandwidthKbps;
        int linkUpstreamBandwidthKbps;
        String activeType;
        Network activeNetwork = this.connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return new NetworkSnapshot(NetworkQuality.OFFLINE, "离线");
        }
        NetworkCapabilities networkCapabilities = this.connectivityManager.getNetworkCapabilities(activeNetwork);
        if (networkCapabilities == null) {
            return new NetworkSnapshot(NetworkQuality.OFFLINE, "离线");
        }
        if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return new NetworkSnapshot(NetworkQuality.OFFLINE, "离线");
        }
        // Transports are checked in the order Wi-Fi, cellular, then ethernet, so the first match
        // names the link and any other transport gets a generic online label.
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            activeType = "Wi-Fi";
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            activeType = "蜂窝";
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            activeType = "有线";
        } else {
            activeType = "在线";
        }
        // hasCapability is set when the network is NOT validated, which is the opposite of what
        // its name suggests.
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            hasCapability = false;
        } else {
            hasCapability = true;
        }
        // A known link of at most 768 kbps down or 128 kbps up counts as weak.
        linkDownstreamBandwidthKbps = networkCapabilities.getLinkDownstreamBandwidthKbps();
        // linkDownstreamBandwidthKbps is reused here as a 0/1 weak flag. For example, down 500
        // gives 1; down 0 with up 100 gives 1; down 0 with up 0 gives 0; and down 1000 with up 200
        // gives 0. A reported 0 therefore counts as unknown, not slow.
        if (1 > linkDownstreamBandwidthKbps || linkDownstreamBandwidthKbps >= 769) {
            linkUpstreamBandwidthKbps = networkCapabilities.getLinkUpstreamBandwidthKbps();
            if (1 > linkUpstreamBandwidthKbps || linkUpstreamBandwidthKbps >= 129) {
                linkDownstreamBandwidthKbps = 0;
            } else {
                linkDownstreamBandwidthKbps = 1;
            }
        } else {
            linkDownstreamBandwidthKbps = 1;
        }
        // The unvalidated check comes first, so a slow network that is also unvalidated shows the
        // restricted label, not the weak one.
        if (hasCapability) {
            return new NetworkSnapshot(NetworkQuality.POOR, activeType + " 受限网络");
        }
        if (linkDownstreamBandwidthKbps != 0) {
            return new NetworkSnapshot(NetworkQuality.POOR, activeType + " 弱网");
        }
        return new NetworkSnapshot(NetworkQuality.GOOD, activeType);
    }
}
