/*
 * After a 300 ms pause, loads guide data for the channel rows around an index of the activity's
 * EPG row adapter. It does so only while the activity is alive, its load token still equals this
 * tab index and the adapter still shows the selected category. Rows already showing a programme
 * for the current second, or whose playlist is not enabled for lazy guide loading, are left out.
 * The rest go to PortalEpgBatchFetcher on the IO dispatcher, with an EpgLoadCoordinator built from
 * the category as its update callback.
 */
package app.home.channels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.PortalEpgBatchFetcher
import tv.mitalin.iptv.data.LazyEpgState
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

class CategoryEpgLoader(
    private val activity: TvHomeActivity,
    private val tabIndex: Int,
    private val selectedId: String,
    private val startIndex: Int,
    private val category: Category,
    private val startTime: Long,
    private val endTime: Long,
) {
    suspend fun load() {
        // The checks below run after the pause, so a tab switch or category change during it makes
        // this load do nothing.
        delay(300)
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (tabIndex == activity.activeLoadToken) {
                val adapter = activity.epgRowAdapter
                if (adapter.rows.isNotEmpty()) {
                    if (adapter.categoryKey == selectedId) {
                        val list = adapter.rows
                        // The window runs from two rows before the index to fourteen after it,
                        // clipped to the list: startIndex 5 covers rows 3 to 19, startIndex 0
                        // covers 0 to 14; lastIndex reads the property, since the local name
                        // shadows it.
                        val startIndex = (startIndex - 2).coerceAtLeast(0)
                        val lastIndex = (this.startIndex + 14).coerceAtMost(list.lastIndex)
                        // Seconds, to match the segments' startUnix and endUnix.
                        val now = System.currentTimeMillis() / 1000L
                        val idsToLoad = ArrayList<Channel>(16)
                        for (index in startIndex..lastIndex) {
                            val channelRow = list[index]
                            // Rows that already have a programme airing now are skipped
                            val isStale = channelRow.segments.any { segment ->
                                now < segment.endUnix &&
                                segment.startUnix <= now &&
                                segment.programme != null
                            }
                            if (!isStale && LazyEpgState.isPlaylistEnabled(activity, channelRow.channel.playlistId)) {
                                idsToLoad.add(channelRow.channel)
                            }
                        }
                        if (idsToLoad.isNotEmpty()) {
                            val database = AppDatabase.getInstance(activity)
                            val isCustomAll = category.categoryId.startsWith("CUSTOM_ALL_")
                            val isCustomGroup = category.categoryId.startsWith("ALL_CUSTOM_GROUP_")
                            // Passed on as isCustomGroup: true for an ALL_CUSTOM_GROUP_ or
                            // ASSIGNED_CUSTOM_ category, or for any category with a custom owner
                            // playlist.
                            val effectivePlaylistId = isCustomGroup || category.categoryId.startsWith("ASSIGNED_CUSTOM_") || category.customOwnerPlaylistId != null
                            // The custom owner playlist wins over the category's own playlist, and
                            // 0 is used when neither is set.
                            val playlistId = category.customOwnerPlaylistId ?: (category.playlistId ?: 0L)
                            val coordinator = EpgLoadCoordinator(
                                loadToken = tabIndex,
                                context = activity,
                                playlistId = playlistId,
                                category = category,
                                db = database,
                                startTime = startTime,
                                endTime = endTime,
                                expectedKey = selectedId,
                                isCustomGroup = effectivePlaylistId,
                                isCustomAll = isCustomAll,
                            )
                            withContext(Dispatchers.IO) {
                                PortalEpgBatchFetcher(
                                    appContext = activity,
                                    channels = idsToLoad,
                                    batchSize = 16,
                                    onChannelsUpdated = coordinator,
                                ).invoke()
                            }
                        }
                    }
                }
            }
        }
    }
}
