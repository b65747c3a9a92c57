/*
 * Handles the server manager's two buttons: index 0 offers the add-server choices, any other index
 * starts an account sync.
 */
package app.server.browse

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.ui.DialogHelper
import kotlinx.coroutines.launch
import tv.mitalin.iptv.ui.server.ServerManagerActivity

internal class ServerManagerClickListener(
    private val activity: ServerManagerActivity,
    private val actionIndex: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (actionIndex) {
            0 -> {
                // Order matters: ServerManagerActions with index 4 maps each position here to its
                // dialog, so adding or reordering entries needs matching changes there.
                val options = listOf(
                    "Plex Media Server (Sign in with Plex.tv)",
                    "Plex Media Server (Manual URL + X-Plex-Token)",
                    "Jellyfin Server (Quick Connect \u2014 6-digit code)",
                    "Jellyfin Server (URL + Username & Password)",
                    "Emby Server (URL + Username & Password)"
                )
                DialogHelper.showChoiceDialog(
                    activity,
                    "Add Media Server",
                    options,
                    0,
                    activity.btnAdd,
                    ServerManagerActions(activity, 4)
                )
            }
            else -> run {
                // Disabled before launching so further taps start no second sync; lifecycleScope
                // cancels the work when the activity is destroyed.
                activity.btnRefresh.isEnabled = false
                activity.btnRefresh.text = "Syncing…"
                activity.lifecycleScope.launch {
                    syncProgress(activity)
                }
            }
        }
    }
}
