/*
 * Prepares one category's rows for the fullscreen guide overlay. It checks the category filter,
 * loads the category's channels on the IO dispatcher, and takes programmes from ProgrammeCache
 * where it can. Cache misses are loaded from the database through EpgTimelineLoader. Each channel
 * then gets one EpgRowData, with gaps filled and scheduled recordings marked. After each slow
 * step, requestId is compared with overlay.loadGeneration. A mismatch returns null, so an older
 * load never overwrites a newer one.
 */
package app.epg2

import app.compat.StreamHelper
import app.kotlin.SupportUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay

class FullscreenGuideCategoryLoader(
    private val overlay: FullscreenGuideOverlay,
    private val category: Category,
    private val requestId: Int,
) {

    /**
     * Returns null when a newer load has started, and PreparedCategory.EMPTY when the category is
     * filtered out or has no channels.
     */
    suspend fun load(): PreparedCategory? {
        // Check if category is allowed
        overlay.categoryFetcher?.let { fetcher ->
            if (!fetcher.isAllowed(category.originalCategoryId)) {
                return PreparedCategory.EMPTY
            }
        }

        // ── Step 1: Resolve channels ────────────────────────────────────
        val channels = withContext(Dispatchers.IO) {
            overlay.viewModel.getCategoryChannels(category, fullScan = true)
        }

        if (requestId != overlay.loadGeneration) return null

        if (channels.isEmpty()) {
            return PreparedCategory.EMPTY
        }

        // ── Step 2: Fetch programmes from the in-memory cache ────────────
        val startUnix = overlay.rangeStartMs
        val endUnix = overlay.rangeEndMs
        val database = AppDatabase.getInstance(overlay.context)
        // A category with no playlist id uses 0 for the cache lookups and for the database loader.
        val playlistId = category.playlistId ?: 0L

        val programmesMap = LinkedHashMap<String, List<EpgTimelineProgramme>>()
        for (channel in channels) {
            val tvgId = channel.tvgId?.takeIf { it.isNotEmpty() } ?: continue
            // Channels that share a tvg id cause only one cache lookup.
            if (programmesMap.containsKey(tvgId)) continue
            (ProgrammeCache.getProgrammes(playlistId, startUnix, endUnix, tvgId) as List<EpgTimelineProgramme>?)?.let { cached ->
                programmesMap[tvgId] = cached
            }
        }

        // ── Step 3: Load cache misses from the database ─────────────────
        val channelTvgIds = channels.mapNotNull { it.tvgId?.takeIf { id -> id.isNotEmpty() } }.distinct()
        // Only ids with no cache entry reach the loader, which receives the same programmesMap
        // that step 4 reads from.
        val cacheMisses = channelTvgIds.filter { !programmesMap.containsKey(it) }
        if (cacheMisses.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                EpgTimelineLoader(ArrayList(cacheMisses), database, startUnix, endUnix, programmesMap, playlistId).load()
            }
        }

        if (requestId != overlay.loadGeneration) return null

        // ── Step 4: Build EpgRowData list ───────────────────────────────
        val rows = ArrayList<EpgRowData>(channels.size)
        for (ch in channels) {
            val tvgId = ch.tvgId
            // A channel with no tvg id, or with none loaded, gets an empty list before gap
            // filling.
            val programmes = if (tvgId != null) {
                programmesMap[tvgId] ?: emptyList()
            } else {
                emptyList()
            }

            val chPlaylistId = ch.playlistId
            // A RecordingStore is created for every channel, and scheduled recordings are looked
            // up by streamId and the channel's own playlist id.
            val recordingStore = RecordingStore(overlay.context)
            val scheduledRecordings = recordingStore.findScheduledFor(ch.streamId, chPlaylistId)

            val markedProgrammes = StreamHelper.markRecordingSegments(
                ch,
                SupportUtils.fillProgrammeGaps(programmes, startUnix, endUnix),
                scheduledRecordings,
            )
            rows += EpgRowData(
                ch,
                startUnix,
                endUnix,
                markedProgrammes,
            )
        }

        return PreparedCategory(channels, rows)
    }
}
