/*
 * Returns a channel's past programmes for catch-up playback. It resolves the channel's EPG key,
 * then queries the database over a lookback window moved by the group's EPG offset. It shifts the
 * results back by that offset and keeps those that started within the window and before now.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

suspend fun catchupProgrammesSuspend(
    channel: Channel,
    resolver: ChannelKeyResolver
): List<EpgTimelineProgramme> {
    if (channel.tvArchive != 1) {
        return emptyList()
    }
    val channelKey = resolver.resolveChannelKey(channel)
        ?: return emptyList<EpgTimelineProgramme>()
    val nowUnix = System.currentTimeMillis() / 1000L
    val groupSettingsStore = GroupSettingsStore(resolver.context)
    val playlistId = channel.playlistId
    // The offset is stored in minutes and converted to seconds; 60 minutes gives 3600.
    val offsetSeconds = groupSettingsStore.getSettings(channel.categoryId, playlistId).epgOffsetMinutes * 60L
    val programDao = AppDatabase.getInstance(resolver.context).epgDao()
    val lookbackDays = channel.tvArchiveDuration.coerceIn(1, 30)
    // The lookback is clamped to 1..30 days. With 7 days and a 3600 s offset, the query covers
    // now−608400 to now−3600.
    val windowStart = nowUnix - lookbackDays * 86400L - offsetSeconds
    val windowEnd = nowUnix - offsetSeconds
    val programs = programDao.getCatchupHistory(channelKey, windowStart, windowEnd)
    val offsetPrograms = programs.map {
        it.copy(
            startUnix = it.startUnix + offsetSeconds,
            endUnix = it.endUnix + offsetSeconds
        )
    }
    // After shifting, the bounds are checked against unshifted now. Programmes with end ≤ start
    // are dropped.
    val filtered = offsetPrograms.filter {
        val start = it.startUnix
        val end = it.endUnix
        val minStart = nowUnix - channel.tvArchiveDuration.coerceIn(1, 30) * 86400L
        channel.tvArchive == 1
                && end > start
                && start < nowUnix
                && start >= minStart
    }
    return filtered
}
