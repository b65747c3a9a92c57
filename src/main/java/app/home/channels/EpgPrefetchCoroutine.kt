/*
 * Walks the categories in order and loads each one's channels on the IO dispatcher. It finds the
 * guide ids among the first 28 channels that have no cached programmes for the window, loads those
 * through epgTimelineLoader, then prefetches the same channels' logos on the main thread. The code
 * compares epochId with the activity's activeLoadToken at several points, so a newer load ends
 * this one.
 */
package app.home.channels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * For each category, fetches guide data for its first channels that are missing
 * from the cache, then prefetches their logos, while the load is still current.
 */
class EpgPrefetchCoroutine(
    private val activity: TvHomeActivity,
    private val categoryList: ArrayList<Category>,
    private val epochId: Int,
    private val windowStart: Long,
    private val windowEnd: Long
) {

    /**
     * This must be assigned before run() is called; ensureActive on it throws once that scope is
     * cancelled.
     */
    lateinit var scope: CoroutineScope

    suspend fun run() {
        val token = epochId
        val host = activity
        val database = AppDatabase.getInstance(host)
        val iterator = categoryList.iterator()

        while (iterator.hasNext()) {
            val category = iterator.next()
            // Stop once a newer load has started.
            if (token != host.activeLoadToken) break
            scope.ensureActive()
            // Categories without a playlist id use 0 as their cache key.
            val playlistId = category.playlistId ?: 0L

            val viewModel = host.viewModel
            val channels = withContext(Dispatchers.IO) {
                viewModel.getChannelsForCategory(category, false)
            }

            if (channels.isNotEmpty() && token == host.activeLoadToken) {
                val firstChannels = channels.take(28)
                val tvgIds = ArrayList<String>()
                for (channel in firstChannels) {
                    // Null or empty guide ids are skipped, and distinct below drops duplicates so
                    // each id is checked only once.
                    val tvgId = channel.tvgId.takeIf { s -> s != null && s.length > 0 }
                    if (tvgId != null) tvgIds.add(tvgId)
                }
                val uniqueTvgIds = tvgIds.distinct()
                val missingIds = ArrayList<String>()
                for (s in uniqueTvgIds) {
                    // A null cache result means this id has no entry for the window and needs
                    // loading.
                    if (ProgrammeCache.getProgrammes(playlistId, windowStart, windowEnd, s) == null) {
                        missingIds.add(s)
                    }
                }
                if (!missingIds.isEmpty()) {
                    withContext(Dispatchers.IO) {
                        epgTimelineLoader(
                            token,
                            host,
                            database,
                            missingIds,
                            windowStart,
                            windowEnd,
                            playlistId
                        )
                    }
                }
                // The token is checked again because it may have changed during the IO load; a
                // stale token ends the whole run here.
                if (token != host.activeLoadToken) return
                withContext(Dispatchers.Main.immediate) {
                    app.home.channels.LogoPrefetchCoroutine(token, host, firstChannels).run()
                }
            }
        }
    }
}
