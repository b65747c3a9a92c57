package app.settings

import android.os.SystemClock
import tv.mitalin.iptv.data.BackupSummary
import tv.mitalin.iptv.data.ParentalSession
import tv.mitalin.iptv.data.RestoreMode
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class RestoreFlowAction(
    private val activity: SettingsHubActivity,
    private val payload: String,
    private val summary: BackupSummary,
    private val kind: Int) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> activity.buildChannelMenuItems(payload, summary, "prev:mode")
            1 -> activity.applySelectedResults(
                title = "Restore mode",
                message = listOf("Merge (Safe default — preserves existing items and respects deletion tombstones)", "Replace (Overwrites playlists, add-ons, servers and profiles in scope)"),
                selectedIndex = if (activity.restoreMode == RestoreMode.MERGE) 0 else 1,
                onSelected = RestoreFlowAction(activity, payload, summary, 0),
                primaryLabel = null,
                onPrimary = null,
                onCancel = RestoreFlowCallback(activity, payload, summary, 0)
            )
            2 -> activity.buildChannelMenuItems(payload, summary, "prev:pass")
            3 -> activity.showDialog(
                title = "Decryption Passphrase",
                message = "Backup encryption passphrase",
                initial = activity.passphrase,
                primaryLabel = "Continue",
                onPrimary = RestoreFlowCallback(activity, payload, summary, 1),
                onCancel = RestoreFlowAction(activity, payload, summary, 2)
            )
            4 -> activity.buildChannelMenuItems(payload, summary, "prev:commit")
            5 -> activity.buildChannelMenuItems(payload, summary, "prev:commit")
            else -> {
                val callback = RestoreFlowCallback(activity, payload, summary, 2)
                // Ask for the parental PIN when one is set and the last unlock has run out.
                if (activity.parentalPrefs.hasPin() && SystemClock.elapsedRealtime() >= ParentalSession.unlockedUntil)
                    activity.gatePage("parental", { callback(null) }, RestoreFlowAction(activity, payload, summary, 4), false) else
                    callback(null)
            }
        }
    }
}
