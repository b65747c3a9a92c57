/*
 * Loads the active playlists from the database, narrows them through the profile repository's
 * live-playlist lookup, and keeps only those SupportUtils allows for the activity.
 */
package app.epg2

import app.kotlin.SupportUtils
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

internal class ActivePlaylistsLoader(
    private val database: AppDatabase,
    private val activity: EpgGuideActivity,
) {
    suspend fun load(): List<PlaylistEntity> {
        return ProfileRepository(activity).getLivePlaylists(database.playlistDao().getActivePlaylists())
            .filter { SupportUtils.isPlaylistAllowed(activity, it.id) }
    }
}
