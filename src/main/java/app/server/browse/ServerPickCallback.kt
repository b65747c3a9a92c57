/*
 * Handles the choice made in the Plex server picker. It maps the chosen entry back to servers and
 * connects them from the activity's lifecycle scope, so the work is cancelled if the activity is
 * destroyed.
 */
package app.server.browse

import android.app.Dialog
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.PlexAuthClient
import tv.mitalin.iptv.ui.server.ServerManagerActivity

class ServerPickCallback(
    val servers: List<PlexAuthClient.PlexServerResource>,
    val activity: ServerManagerActivity,
    val statusView: TextView,
    val config: MediaServerConfig?,
    val dialog: Dialog,
    val messageView: TextView
) : (Int) -> Unit {
    override fun invoke(selectedIndex: Int) {
        // Entry 0 is "Connect All"; every other entry picks the single server before it.
        val selectedServers: List<PlexAuthClient.PlexServerResource> =
            if (selectedIndex != 0) listOfNotNull(servers.getOrNull(selectedIndex - 1))
            else servers
        activity.lifecycleScope.launch {
            activity.connectPlexServers(
                statusView,
                config,
                dialog,
                messageView,
                selectedServers
            )
        }
    }
}
