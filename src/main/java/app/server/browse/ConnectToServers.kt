package app.server.browse

import android.app.Dialog
import android.widget.TextView
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.PlexAuthClient
import tv.mitalin.iptv.ui.server.ServerManagerActivity

/** Runs the Plex connection test for [resources] from a coroutine. */
internal suspend fun ServerManagerActivity.connectToServers(
    resources: List<PlexAuthClient.PlexServerResource>,
    plexStatus: TextView,
    editConfig: MediaServerConfig?,
    dlg: Dialog,
    customConnect: TextView,
) {
    // The same order as this function's own parameters, resources last.
    connectPlexServers(
        plexStatus,
        editConfig,
        dlg,
        customConnect,
        resources
    )
}
