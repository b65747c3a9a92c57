package app.settings

import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Loads the playlist with the given id from the database.
 */
class PlaylistByIdLoadCoroutine(
    private val activity: SettingsHubActivity,
    private val playlistId: Long?
) {
    suspend fun run(): Any? {
        // playlistId must be non-null here; otherwise !! throws NullPointerException.
        return activity.database.playlistDao().getById(playlistId!!)
    }
}
