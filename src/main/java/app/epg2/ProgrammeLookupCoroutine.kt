/*
 * Finds a channel's category label and its current and next programmes, returned as a Triple in
 * that order. The label comes from the activity's category map, or the channel's sourceLabel when
 * the map has no entry. Programmes are matched by tvg id, or by an alias for that id. They are
 * queried from six hours before now to eighteen hours after, shifted by the category's EPG offset,
 * and sorted by start time.
 */
package app.epg2

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

/**
 * Looks up the category label and the current and next programmes for a single channel.
 *
 * Programmes are read from six hours back to eighteen hours ahead and shifted by
 * the channel category's EPG offset.
 */
class ProgrammeLookupCoroutine(
    private val activity: EpgGuideActivity,
    private val channel: Channel
) : suspend (CoroutineScope) -> Triple<String?, EpgProgrammeEntity?, EpgProgrammeEntity?> {
    override suspend fun invoke(scope: CoroutineScope): Triple<String?, EpgProgrammeEntity?, EpgProgrammeEntity?> {
        val database = AppDatabase.getInstance(activity)

        // The key has the form "playlistId:categoryId". Separators written as " · " are shown as "
        // / ".
        val category = activity.categoryLabels["${channel.playlistId}:${channel.categoryId}"]
            ?.replace(" · ", " / ")
            ?: channel.sourceLabel
        // The alias map uses an underscore key, "playlistId_streamId", and falls back to the raw
        // tvg id.
        val tvgKey = activity.tvgIdAliases["${channel.playlistId}_${channel.streamId}"] ?: channel.rawTvgId

        // Blank or null ids are dropped. With no ids left, the database is not queried.
        val searchIds = listOfNotNull(
            channel.tvgId.takeUnless { it.isNullOrBlank() },
            tvgKey.takeUnless { it.isNullOrBlank() }
        )

        val now = System.currentTimeMillis() / 1000L
        val epgSettings = GroupSettingsStore(activity)
        // The offset setting is in minutes, so 90 minutes gives 5400 seconds.
        val offsetSec = 60L * epgSettings.getSettings(channel.categoryId, channel.playlistId).epgOffsetMinutes

        val programmes = if (searchIds.isEmpty()) {
            emptyList<EpgProgrammeEntity>()
        } else {
            // 21600 s is six hours back and 64800 s is eighteen hours ahead. The window is applied
            // to the stored times, and the offset is added afterwards.
            database.epgDao().getTimelineWindowForChannels(
                searchIds,
                now - 21600L,
                now + 64800L,
            ).map { prog ->
                if (offsetSec != 0L) prog.copy(
                    startUnix = prog.startUnix + offsetSec,
                    endUnix = prog.endUnix + offsetSec,
                ) else prog
            }.sortedBy { it.startUnix }
        }

        // The range excludes the end, so a programme that ends exactly at now is not current.
        val current = programmes.firstOrNull { prog -> now in prog.startUnix..<prog.endUnix }
        // With a current programme, the next one is the first that starts at or after its end.
        // Otherwise it is the first that starts after now.
        val next = if (current != null) {
            programmes.firstOrNull { prog -> prog.startUnix >= current.endUnix }
        } else {
            programmes.firstOrNull { prog -> prog.startUnix > now }
        }

        return Triple(category, current, next)
    }
}
