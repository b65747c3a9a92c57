/*
 * Builds a channel's programme timeline from the local guide table: past catch-up entries from the
 * kept history window, then the upcoming guide. The channel group's EPG offset shifts both the
 * query window and the returned start and end times.
 */
package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

class ChannelEpgTimelineLoader(
    private val resolver: ChannelKeyResolver,
    private val channel: Channel
) {
    suspend operator fun invoke(): List<EpgTimelineProgramme> {
        // A channel whose key cannot be resolved gets an empty timeline without touching the
        // database.
        val channelKey = resolver.resolveChannelKey(channel) ?: return emptyList()
        val nowUnix = System.currentTimeMillis() / 1000
        val categorySettings = GroupSettingsStore(resolver.context)
            .getSettings(channel.categoryId, channel.playlistId)
        val offsetSeconds = categorySettings.epgOffsetMinutes.toLong() * 60L
        // The offset is in minutes, so 90 minutes becomes 5400 seconds; with now at 100000 the
        // query runs as if now were 94600, matching the unshifted times in the table.
        val adjustedNowUnix = nowUnix - offsetSeconds
        val timelineDao = AppDatabase.getInstance(resolver.context).epgDao()
        val pastDaysKept = resolver.context
            .getSharedPreferences("epg_settings_prefs", Context.MODE_PRIVATE)
            .getInt("past_days_to_keep", 7)
        // With the default of 7 kept days, history starts 604800 seconds before the adjusted now.
        val historyStartUnix = adjustedNowUnix - (pastDaysKept.toLong() * 86_400L)
        // Upcoming guide covers the next 30 days
        val timeline = timelineDao.getCatchupHistory(channelKey, historyStartUnix, adjustedNowUnix).reversed() +
            timelineDao.getUpcomingGuide(channelKey, adjustedNowUnix, adjustedNowUnix + 2_592_000L)
        // The offset is added back to every programme, so a stored start of 94600 with a
        // 5400-second offset is returned as 100000, in step with the real clock.
        return timeline.map { programme ->
            programme.copy(
                startUnix = programme.startUnix + offsetSeconds,
                endUnix = programme.endUnix + offsetSeconds
            )
        }
    }
}
