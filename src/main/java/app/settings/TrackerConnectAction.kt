/*
 * Runs one tracker account action from the settings screen, chosen by mode. The modes disconnect
 * Trakt, Simkl or MDBList, clear a Simkl device pairing, or start Simkl pairing in a dialog.
 * Disconnect modes notify the activity and save an account change only when both cloud sync and
 * auto sync are on. Every mode except pairing then rebuilds the tracking section under a key for
 * that tracker.
 */
package app.settings

import android.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import app.tracking.IntegrationsStore
import app.tracking.TraktSyncCache
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class TrackerConnectAction(
    private val tracker: IntegrationsStore,
    private val token: String,
    private val activity: SettingsHubActivity,
    private val connect: Boolean,
    private val mode: Int,
) : () -> Unit {

    /**
     * This constructor fixes mode to 1, the Simkl pairing path.
     */
    constructor(activity: SettingsHubActivity, token: String, tracker: IntegrationsStore, connect: Boolean) : this(tracker, token, activity, connect, 1)

    override fun invoke() {
        when (mode) {
            0 -> {
                tracker.disconnect(token, "trakt")
                TraktSyncCache.clearProfile(activity, token)
                activity.onSettingsChanged()
                if (activity.prefsManager.isCloudSyncEnabled() && activity.prefsManager.isAutoSyncEnabled()) {
                    AccountSyncManager.saveAccountChange(activity.applicationContext)
                }
                activity.buildTrackingSection("track:trakt:connect", connect)
            }
            1 -> {
                val callback = SettingsHubActionLambda(activity, connect, 6)
                val dialog = AlertDialog.Builder(activity).setTitle("Connect Simkl").setMessage("Requesting a pairing code…").setNegativeButton("Close", null).create()
                dialog.show()
                // The poller runs in the activity's lifecycle scope, and dismissing the dialog
                // cancels it, so closing the dialog stops polling.
                val pairingJob = activity.lifecycleScope.launch { SimklPairingPoller(dialog, activity, token, tracker, callback).awaitConnection() }
                dialog.setOnDismissListener { pairingJob.cancel() }
            }
            2 -> {
                // The grant is cleared while holding the tracker's prefs lock.
                synchronized(tracker.prefs) { tracker.saveSimklGrant(token, null) }
                tracker.saveStatus("simkl", "Device pairing removed", token)
                activity.buildTrackingSection("track:simkl:pair", connect)
            }
            3 -> {
                tracker.disconnect(token, "simkl")
                activity.onSettingsChanged()
                if (activity.prefsManager.isCloudSyncEnabled() && activity.prefsManager.isAutoSyncEnabled()) {
                    AccountSyncManager.saveAccountChange(activity.applicationContext)
                }
                activity.buildTrackingSection("track:simkl:client", connect)
            }
            else -> {
                // Any mode other than 0 to 3 lands here and disconnects MDBList.
                tracker.disconnect(token, "mdblist")
                activity.onSettingsChanged()
                if (activity.prefsManager.isCloudSyncEnabled() && activity.prefsManager.isAutoSyncEnabled()) {
                    AccountSyncManager.saveAccountChange(activity.applicationContext)
                }
                activity.buildTrackingSection("track:mdb:key", connect)
            }
        }
    }
}
