/*
 * When a network becomes available, marks account sync as running and asks AccountSyncManager for
 * a refresh.
 */
package tv.mitalin.iptv.data

import android.net.ConnectivityManager
import android.net.Network

internal class NetworkAvailabilityCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        AccountSyncManager.syncRunning.set(true)
        AccountSyncManager.requestRefresh()
    }
}
