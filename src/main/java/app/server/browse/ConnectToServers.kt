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
    // Passes the activity itself as the third argument, and resources go last, unlike this
    // function's own parameter order.
    ServerManagerActivity.testPlexConnections(
        plexStatus,
        editConfig,
        this,
        dlg,
        customConnect,
        resources
    )
}
