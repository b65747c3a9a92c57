package app.organiser

import kotlin.coroutines.cancellation.CancellationException
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

suspend fun ChannelOrganiserActivity.loadPlaylist(playlist: PlaylistEntity) {
    try {
        // Load failures go to the status view and are never rethrown to the caller; cancellation propagates.
        ChannelOrganiserActivity.loadCatalogue(this, playlist)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        this.status.setText("Could not load playlist. Please retry.")
    }
}
