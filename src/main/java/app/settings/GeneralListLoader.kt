package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class GeneralListLoader(
    private val activity: SettingsHubActivity,
) {
    suspend fun run() {
        // The hub loads on the IO dispatcher.
        val groups = withContext(Dispatchers.IO) {
            // Each visible active playlist with its cached Live TV groups, in the stored playlist
            // order. A group is stored as "playlistId:categoryId", so equal category ids of two
            // playlists stay apart.
            val dao = activity.getDatabase().playlistDao()
            val playlists = activity.playlistSettings.sortPlaylists(activity.profileManager.getVisiblePlaylists(dao.getActivePlaylists()))
            val cache = CatalogueCache(activity)
            val names = GroupSettingsStore(activity)
            playlists.map { playlist ->
                StartupPlaylist(
                    playlist.label,
                    cache.getCategories(playlist.id).orEmpty().map {
                        StartupGroup("${playlist.id}:${it.categoryId}", names.getDisplayName(playlist.id, it.categoryId, it.categoryName))
                    }
                )
            }
        }
        // The picker is shown only if the user is still on the General tab when loading ends.
        if (activity.currentPage == SettingsTab.GENERAL) {
            activity.showGroupPicker(groups, null)
        }
    }
}
