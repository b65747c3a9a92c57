/*
 * Loads the playlists and a per-group channel key set for one category, writing results into
 * caller-held references. Playlists come from the active database rows, narrowed by profile
 * visibility and sorted by playlist settings. For a custom group, the key set holds only the
 * group's stored keys. For any other group, it holds group-filtered cached channels plus the
 * stored keys. The returned playlist is the one matching playlistId, or else the first one loaded.
 */
package app.settings

import android.content.Context
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity

class PlaylistGroupLoader(
    private val context: Context,
    private val playlistsRef: Ref.ObjectRef<List<PlaylistEntity>>,
    private val includeAll: Boolean,
    private val labelsRef: Ref.ObjectRef<Map<Long, String?>>,
    private val playlistId: Long,
    private val categoryId: String,
    private val keysRef: Ref.ObjectRef<HashSet<Pair<Long?, Int>>>
) {
    suspend fun load(): PlaylistEntity {
        val database = AppDatabase.getInstance(context)
        val settingsStore = PlaylistSettingsStore(context)
        val profiles = ProfileRepository(context)

        val allPlaylists = database.playlistDao().getActivePlaylists()
        val visiblePlaylists = profiles.getVisiblePlaylists(allPlaylists)
        val sortedAll = settingsStore.sortPlaylists(visiblePlaylists)

        val filteredList = if (includeAll) {
            sortedAll
        } else {
            // With includeAll false the list holds at most the requested playlist, and it is empty
            // if that playlist is inactive or hidden.
            sortedAll.filter { playlist -> playlist.id == playlistId }
        }

        playlistsRef.element = filteredList

        labelsRef.element = filteredList.associateBy(
            { playlist -> playlist.id },
            { playlist -> playlist.label }
        )

        val groupSettingsStore = GroupSettingsStore(context)
        val groupSettings = groupSettingsStore.getSettings(categoryId, playlistId)
        val hiddenKeys = hashSetOf<Pair<Long?, Int>>()

        if (groupSettings.isCustomGroup) {
            hiddenKeys.addAll(GroupSettingsStore.buildChannelKeys(playlistId, groupSettings))
        } else {
            // If the playlist is not visible, nothing comes from the cache and only the stored
            // keys below are added.
            val activePlaylist = sortedAll.find { p -> p.id == playlistId }
            if (activePlaylist != null) {
                val channelCache = ChannelCache.getInstance(context)
                val cachedChannels = channelCache.getChannels(activePlaylist)
                val channels = cachedChannels.filter { channel -> channel.categoryId == categoryId }
                val filteredChannels = groupSettingsStore.filterChannels(
                    groupId = categoryId,
                    playlistId = playlistId,
                    groupChannels = channels,
                    allPlaylistChannels = cachedChannels
                )

                // Each key pairs the requested playlist id with a stream id. The set drops
                // duplicates, including keys that buildChannelKeys also returns.
                filteredChannels.forEach { channel ->
                    hiddenKeys.add(playlistId to channel.streamId)
                }
            }

            val channelHideKeys = GroupSettingsStore.buildChannelKeys(playlistId, groupSettings)
            hiddenKeys.addAll(channelHideKeys)
        }

        keysRef.element = hiddenKeys

        val initialPlaylist = playlistsRef.element.find { p -> p.id == playlistId }
        // first() throws NoSuchElementException on an empty list, for example when includeAll is
        // false and playlistId is not visible.
        return initialPlaylist ?: playlistsRef.element.first()
    }

}
