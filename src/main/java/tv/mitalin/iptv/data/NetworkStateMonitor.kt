/*
 * Builds a one-line summary from each capabilities update and logs it only when it differs from
 * the last logged summary. Losing the network clears the stored summary, so the first update after
 * a loss is always logged.
 */
package tv.mitalin.iptv.data

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Records the default network's transport, VPN, validation and metering state in
 * the diagnostic log whenever it changes, and when the network is lost.
 */
internal class NetworkStateMonitor : ConnectivityManager.NetworkCallback() {
    /**
     * Holds the last logged summary, not only the transport; empty means nothing has been logged
     * since start or since the last loss.
     */
    @Volatile
    private var lastTransport = ""

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        // The order sets priority, so a VPN over wifi reports wifi here while the vpn flag below
        // still reads true.
        val transport = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
        val vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val metered = !caps.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
        )
        // Bandwidth is left out of this key, so a change in speed alone produces no log line.
        val state = "type=$transport vpn=$vpn validated=$validated metered=$metered"
        if (state == lastTransport) return
        lastTransport = state
        DiagnosticLog.log(
            "network",
            10,
            "$state downKbps=${caps.linkDownstreamBandwidthKbps}",
            "network",
        )
    }

    override fun onLost(network: Network) {
        lastTransport = ""
        DiagnosticLog.log("network", 10, "lost default network", "network")
    }
}
