package app.organiser

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

suspend fun ChannelOrganiserActivity.loadPlaylist(playlist: PlaylistEntity) {
    try {
        // Failures go to the status view and are never rethrown to the caller.
        ChannelOrganiserActivity.loadCatalogue(this, playlist)
    } catch (e: Exception) {
        this.status.setText("Could not load playlist. Please retry.")
    }
}
