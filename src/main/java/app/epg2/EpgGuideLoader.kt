/*
 * Loads the guide's playlists and channels off the main thread and writes the results into the
 * activity's fields and views. load first fetches the active playlists on the IO dispatcher, then
 * takes one of two paths. With allPlaylists set, it narrows to one selected playlist, builds
 * channels and group options through EpgChannelLoader, picks a group and asks the activity to
 * refresh. Otherwise it collects channels from every playlist, loads timelines for their tvg ids,
 * resolves logos and submits the built rows to the row adapter. The activity's views are touched
 * between background steps, so load must be called from a context that may update views.
 */
package app.epg2

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log
import android.view.View
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.CachedIds
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.EpgLogoResolver
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

/**
 * allPlaylists chooses the path that load takes; the database and both repositories are only
 * handed on to the helper loaders.
 */
class EpgGuideLoader(
    private val activity: EpgGuideActivity,
    private val allPlaylists: Boolean,
    private val database: AppDatabase,
    private val channelRepository: SyncedEpgStore,
    private val programRepository: ChannelCache
) {
    /**
     * Cancellation is rethrown so the calling scope stops; any other exception is logged and ends
     * the load with whatever was already written to the activity.
     */
    suspend fun load() {
        try {
            val playlists = withContext(Dispatchers.IO) {
                ActivePlaylistsLoader(database, activity).load()
            }
            // Stored before either path, so the playlist list is set even when a later step
            // returns early or fails.
            activity.playlists = playlists

            if (allPlaylists) {
                // The previous selection is kept only if its id is still among the loaded
                // playlists; otherwise the first playlist is used, and an empty list gives null.
                // For example, a saved id "b" with playlists [a, c] becomes "a".
                var selectedPlaylistId = activity.selectedPlaylistId
                    ?.takeIf { id -> playlists.any { it.id == id } }
                    ?: playlists.firstOrNull()?.id
                activity.selectedPlaylistId = selectedPlaylistId

                // The selector only appears when there is a choice to make; with one playlist or
                // none it is hidden.
                if (playlists.size > 1) {
                    activity.playlistSelectorLabel?.visibility = View.VISIBLE
                    val label = selectedPlaylistId?.let { id ->
                        playlists.find { it.id == id }?.label ?: "Playlist"
                    } ?: "All Playlists"
                    activity.playlistSelectorLabel?.text = "$label ▾"
                } else {
                    activity.playlistSelectorLabel?.visibility = View.GONE
                }

                // A selected id loads only that playlist, while a null id loads every playlist.
                val selectedPlaylists = selectedPlaylistId?.let { id ->
                    playlists.filter { it.id == id }
                } ?: playlists

                val settingsStore = PlaylistSettingsStore(activity)
                val parentalControl = ParentalControl(activity)
                val groupOrderStore = GroupOrderStore(activity)
                val groupSettingsStore = GroupSettingsStore(activity)
                val prefs = activity.getSharedPreferences("channel_state_prefs", Context.MODE_PRIVATE)
                val hiddenSet = prefs.getStringSet("hidden_stream_ids", emptySet()) ?: emptySet()
                val rawHiddenSet = hiddenSet
                // The cached copy is reused only when the preference returns the very same set
                // instance (reference equality). Any other instance is copied with toSet and
                // cached together with its raw set, so repeated loads skip the copy while that
                // instance is unchanged.
                val hiddenStreamIds = ChannelStateStore.hiddenCache?.takeIf { (raw, _) ->
                    raw === rawHiddenSet
                }?.value ?: rawHiddenSet.toSet().also {
                    ChannelStateStore.hiddenCache = CachedIds(rawHiddenSet, it)
                }

                // These collections are handed to EpgChannelLoader and read only after its IO work
                // returns.
                val channels = ArrayList<Channel>()
                val tvgIdAliases = HashMap<String, String>()
                val groupOptions = ArrayList<MobileGroupOption>()
                val categoriesByPlaylist = LinkedHashMap<String, String>()
                val catalogueCache = CatalogueCache(activity)

                withContext(Dispatchers.IO) {
                    EpgChannelLoader(
                        playlists,
                        selectedPlaylists,
                        settingsStore,
                        programRepository,
                        catalogueCache,
                        groupSettingsStore,
                        groupOrderStore,
                        hiddenStreamIds,
                        parentalControl,
                        categoriesByPlaylist,
                        groupOptions,
                        channels,
                        channelRepository,
                        tvgIdAliases,
                        activity
                    ).load()
                }

                // With no channels, a TV-type device (detected by UI mode, or by the leanback or
                // television feature) closes the guide outright, while other devices show a
                // message instead. In both cases no group or channel state is set.
                if (channels.isEmpty()) {
                    val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                    if (isTv) {
                        activity.finish()
                        return
                    }
                    activity.emptyMessageView?.visibility = View.VISIBLE
                    activity.emptyMessageView?.text = "No channels available for TV Guide."
                    return
                }

                // "All Channels" is placed first, with a null categoryId and the total channel
                // count, ahead of the loader's groups.
                val fullGroupOptions = listOf(
                    MobileGroupOption(null, "All Channels", channels.size)
                ) + groupOptions
                activity.groupOptions = fullGroupOptions
                activity.categoryLabels = categoriesByPlaylist
                activity.guideChannels = channels
                activity.tvgIdAliases = tvgIdAliases

                val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                // On TV or with a kept selection the saved group is restored; otherwise "All Channels" is used.
                val selectedGroup = if (isTv || activity.keepGroupSelection || activity.selectedCategoryId != null) {
                    // On a TV with no kept selection and no saved category, the first real group
                    // is chosen unless there are none. For example, a TV with keepGroupSelection
                    // false, selectedCategoryId null and groups [News, Sports] opens on News.
                    if (activity.keepGroupSelection || activity.selectedCategoryId != null || groupOptions.isEmpty()) {
                        // This searches the list assigned just above, so a null selectedCategoryId
                        // matches "All Channels" itself, and a saved id that no longer exists also
                        // falls back to it.
                        activity.groupOptions.find { option -> option.categoryId == activity.selectedCategoryId }
                            ?: fullGroupOptions.first()
                    } else {
                        groupOptions.first()
                    }
                } else {
                    fullGroupOptions.first()
                }

                activity.selectedCategoryId = selectedGroup.categoryId
                activity.groupSelectorLabel?.text = "${selectedGroup.displayName} ▾"
                // Called last, once the groups, labels, channels, aliases and selected category
                // are all in place.
                activity.refreshGuide(true)
                return
            }

            // Used only when allPlaylists is false: channels from every loaded playlist are
            // combined, with no playlist selector or group choice.
            val combinedChannels = ArrayList<Channel>()
            val combinedTvgAliases = HashMap<String, String>()
            val tvgIdsToResolve = LinkedHashSet<String>()

            withContext(Dispatchers.IO) {
                PlaylistChannelCollector(playlists, channelRepository, programRepository, combinedTvgAliases, combinedChannels).run()
            }

            // Channels with a null or empty tvg id are skipped. For the rest, both the id and its
            // alias (if any) are queued, so timelines load under either key. For example, tvgId
            // "x" with alias "y" queues {x, y}, and the LinkedHashSet drops repeats while keeping
            // first-seen order.
            for (channel in combinedChannels) {
                val tvgId = channel.tvgId?.takeIf { it.isNotEmpty() } ?: continue
                tvgIdsToResolve.add(tvgId)
                combinedTvgAliases[tvgId]?.let { alias -> tvgIdsToResolve.add(alias) }
            }

            val timelineByTvgId = withContext(Dispatchers.IO) {
                ChannelTimelineLoader(tvgIdsToResolve, database, activity).load()
            }

            // Logo resolution runs on the calling context, between the two background steps.
            val resolvedChannels = EpgLogoResolver.resolveGuideLogos(activity, combinedChannels)
            // Row building runs on the Default dispatcher as CPU work. The result is cast to
            // ArrayList<EpgRowData>, so any other type throws ClassCastException, which the
            // generic catch logs.
            val catchupEntries = withContext(Dispatchers.Default) {
                GuideBuilderContinuation(activity, resolvedChannels, combinedTvgAliases, timelineByTvgId, null).invokeSuspend(Unit) as ArrayList<EpgRowData>
            }

            // The rows of every playlist are shown under one key, each with its own programmes.
            activity.rowAdapter.submitChannelRows(
                catchupEntries,
                "tv_guide_all",
                { true },
                {}
            )
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so without this rethrow the catch
            // below would log a cancellation as a failure and swallow it.
            throw e
        } catch (e: Exception) {
            // A failed load leaves the guide as it is.
            Log.e("EpgGuideLoader", "Guide load failed", e)
        }
    }
}
