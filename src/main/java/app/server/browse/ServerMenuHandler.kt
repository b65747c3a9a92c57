/*
 * Maps a selected menu index to a dialog on the activity. Kind 0 offers Jellyfin quick connect or
 * Jellyfin credentials, and any other kind offers the Plex link or Plex credentials dialog.
 * Indexes other than 0 and 1 do nothing.
 */
package app.server.browse

import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.ServerType
import tv.mitalin.iptv.ui.server.ServerManagerActivity

class ServerMenuHandler(
    private val kind: Int,
    private val activity: ServerManagerActivity,
    private val config: MediaServerConfig
) : (Int) -> Unit {
    override fun invoke(selectedIndex: Int) {
        when (kind) {
            0 -> when (selectedIndex) {
                0 -> activity.showJellyfinQuickConnectCode(null, config)
                1 -> activity.showCredentialsDialog(ServerType.JELLYFIN, config)
            }
            else -> when (selectedIndex) {
                0 -> activity.showPlexLinkDialog(config)
                1 -> activity.showPlexCredentialsDialog(config)
            }
        }
    }
}
