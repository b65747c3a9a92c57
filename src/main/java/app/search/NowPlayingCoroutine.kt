/*
 * Builds the label and programme pair shown for a playing channel. The label comes from the
 * playlist row, the cached categories and the group settings. The programmes come from one
 * database window of EPG rows, shifted by the category offset and sorted before choosing.
 */
package app.search

import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity

/**
 * Resolves the "provider / category" label and the current and next programme for a channel.
 * Programmes are looked up by every EPG key of the channel (synced key, tvgId, raw tvgId)
 * and shifted by the category's EPG offset.
 */
class NowPlayingCoroutine(
    private val activity: SearchActivity,
    private val channel: Channel,
) {

    suspend fun run(): Triple<String, EpgProgrammeEntity?, EpgProgrammeEntity?> {
        val db = AppDatabase.getInstance(activity)
        val playlist = db.playlistDao().getById(channel.playlistId)
        val categoryName = CatalogueCache(activity).getCategories(channel.playlistId)
            ?.firstOrNull { it.categoryId == channel.categoryId }
            ?.categoryName
            ?.let { GroupSettingsStore(activity).getDisplayName(channel.playlistId, channel.categoryId, it) }
            ?: ""
        // A trimmed, non-blank playlist label is preferred over the channel's source label, and a
        // blank category is dropped, so "Home" and "News" join as "Home / News" while "" and
        // "News" give just "News".
        val providerLabel = playlist?.label?.trim()?.takeIf { it.isNotEmpty() }
            ?: channel.sourceLabel.takeIf { it.isNotBlank() }
        val category = categoryName.trim()
        val label = listOfNotNull(providerLabel, category.takeIf { it.isNotEmpty() }).joinToString(" / ")

        val plan = SyncedEpgStore.get(activity).getPlan(channel.playlistId)
        // Without a synced plan, or when the resolved key is blank, the channel's tvgId is used
        // instead.
        val syncedKey = if (plan != null) {
            SyncedEpgStore.get(activity).resolveKey(channel.playlistId, channel.streamId, channel.name).takeIf { it.isNotBlank() } ?: channel.tvgId
        } else {
            channel.tvgId
        }
        // Duplicate keys are removed, so a synced key equal to tvgId is queried once.
        val epgKeys = listOfNotNull(
            syncedKey?.takeIf { it.isNotBlank() },
            channel.tvgId?.takeIf { it.isNotBlank() },
            channel.rawTvgId?.takeIf { it.isNotBlank() },
        ).distinct()

        val now = System.currentTimeMillis() / 1000L
        // Minutes become seconds, so an offset of -30 moves each programme 1800 seconds earlier.
        val offsetSeconds = 60L * GroupSettingsStore(activity)
            .getSettings(channel.categoryId, channel.playlistId).epgOffsetMinutes

        // Window from 6 hours back to 18 hours ahead.
        val programmes = if (epgKeys.isEmpty()) {
            emptyList()
        } else {
            db.epgDao().getTimelineWindowForChannels(epgKeys, now - 21600L, now + 64800L)
                .map {
                    if (offsetSeconds != 0L) {
                        it.copy(startUnix = it.startUnix + offsetSeconds, endUnix = it.endUnix + offsetSeconds)
                    } else {
                        it
                    }
                }
                .sortedBy { it.startUnix }
        }

        // Uses a half-open interval, so a programme ending exactly now is not current.
        val current = programmes.firstOrNull { now < it.endUnix && it.startUnix <= now }
        // Gaps are allowed: the next programme is the first one starting at or after the current
        // one's end, or the first one starting after now when nothing is airing.
        val next = if (current != null) {
            programmes.firstOrNull { it.startUnix >= current.endUnix }
        } else {
            programmes.firstOrNull { it.startUnix > now }
        }
        return Triple(label, current, next)
    }
}
