/*
 * Builds the heading data for one channel in search: a subtitle from the playlist and group names,
 * plus the programme on air now and the one after it. load reads the playlist and the cached
 * categories to form the subtitle. It then resolves the EPG ids to query and fetches a window of
 * programmes. The times are shifted by the group's EPG offset and sorted, and the current and next
 * entries are picked from that list.
 */
package app.search

import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity

internal class ChannelProgrammeLoader(
    private val activity: SearchActivity,
    private val channel: Channel
) {
    /**
     * Returns the subtitle, the current programme or null, and the next programme or null; being
     * suspend, it must be called from a coroutine.
     */
    suspend fun load(): Triple<String, EpgProgrammeEntity?, EpgProgrammeEntity?> {
        val db = AppDatabase.Companion.getInstance(activity)
        val playlist = db.playlistDao().getById(channel.playlistId)
        val categories = CatalogueCache(activity).getCategories(channel.playlistId)
        val rawGroupName = categories
            ?.firstOrNull { it.categoryId == channel.categoryId }
            ?.categoryName
            ?.let { GroupSettingsStore(activity).getDisplayName(channel.playlistId, channel.categoryId, it) }
            .orEmpty()
        // The playlist label wins if it is non-blank after trimming, otherwise the channel's
        // sourceLabel if not blank, otherwise null.
        val rawPlaylistName = playlist?.label?.trim()?.ifEmpty { null } ?: channel.sourceLabel?.takeUnless { it.isBlank() }
        // Names "Sports HD" and "News" give "Sports HD / News"; if both are missing the subtitle
        // is an empty string.
        val subtitle = arrayOf(rawPlaylistName, rawGroupName.trim().ifEmpty { null }).filterNotNull().joinToString(" / ")
        val mappedTvgId = SyncedEpgStore.Companion.get(activity).getPlan(channel.playlistId)
            ?.key(channel.playlistId, channel.streamId, channel.tvgId ?: channel.rawTvgId)
            ?: channel.tvgId
        // Blank ids are dropped and duplicates removed so the same id is not queried twice; an
        // empty list skips the database query entirely.
        val rawKeys = arrayOf(
            mappedTvgId?.takeUnless { it.isBlank() },
            channel.tvgId?.takeUnless { it.isBlank() },
            channel.rawTvgId?.takeUnless { it.isBlank() }
        ).filterNotNull().distinct()
        val now = System.currentTimeMillis() / 1000L
        // An offset of 30 minutes becomes 1800 seconds, which is added to both start and end of
        // every programme below.
        val epoffsetSec = GroupSettingsStore(activity).getSettings(channel.categoryId, channel.playlistId).epgOffsetMinutes * 60L
        // The window runs from 6 hours before now to 18 hours after, in Unix seconds, and the
        // offset is applied after fetching.
        val items = if (rawKeys.isEmpty()) emptyList() else db.epgDao()
            .getTimelineWindowForChannels(rawKeys, now - 6 * 3600L, now + 18 * 3600L)
            .map { epg ->
                if (epoffsetSec != 0L) epg.copy(startUnix = epg.startUnix + epoffsetSec, endUnix = epg.endUnix + epoffsetSec) else epg
            }
            .sortedWith(compareBy<EpgProgrammeEntity> { it.startUnix }.thenBy { it.endUnix })
        // The range is half-open, so a programme ending exactly at now is not current.
        val currentItem = items.firstOrNull { now in it.startUnix until it.endUnix }
        val upNext = if (currentItem != null) {
            // The next entry must start at or after the current one ends, which skips entries
            // overlapping the current programme.
            items.firstOrNull { it.startUnix >= currentItem.endUnix }
        } else {
            // With nothing on air, the first programme starting strictly after now is taken.
            items.firstOrNull { it.startUnix > now }
        }
        return Triple(subtitle, currentItem, upNext)
    }
}
