/*
 * Loads the active playlists from the activity's database and returns the ones the profile
 * repository reports as visible.
 */
package app.vod

import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

public suspend fun loadVisiblePlaylists(activity: VodBrowseActivity): List<PlaylistEntity> {
    val profileRepo = ProfileRepository(activity)
    val activePlaylists = activity.db.playlistDao().getActivePlaylists()
    return profileRepo.getVisiblePlaylists(activePlaylists)
}
