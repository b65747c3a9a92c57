package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity

/** Active playlists visible to the active profile, limited to type 0
 *  playlists (plus type 3 when [includeTypeThree] is set) that the
 *  profile allows. */
internal suspend fun ItemCacheRepository.ActivePlaylistsFilter(includeTypeThree: Boolean): List<PlaylistEntity> {
    val profileRepository = ProfileRepository(context)
    val activeProfileId = profileRepository.getActiveProfile()
    // primaryStore.value must be an AppDatabase, or this cast throws.
    val playlistDao = (primaryStore.value as AppDatabase).playlistDao()
    val activePlaylists = playlistDao.getActivePlaylists()
    val visiblePlaylists = profileRepository.getVisiblePlaylists(activePlaylists)

    // A playlist must be active, visible to the profile, of an allowed type, and pass isVodAllowed
    // for the active profile.
    return visiblePlaylists.filter { playlist ->
        (playlist.type == 0 || (includeTypeThree && playlist.type == 3)) &&
            profileRepository.isVodAllowed(activeProfileId, playlist.id)
    }
}
