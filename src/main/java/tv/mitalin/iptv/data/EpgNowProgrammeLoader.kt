/*
 * Loads the programme airing now for one channel, shifted by its group's EPG offset; a missing
 * channel key or programme yields null.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

class EpgNowProgrammeLoader(
    private val resolver: ChannelKeyResolver,
    private val channel: Channel,
) {

    suspend fun load(): EpgTimelineProgramme? {
        val channelKey = resolver.resolveChannelKey(channel) ?: return null
        val context = resolver.context
        val group = GroupSettingsStore(context).getSettings(
            channel.categoryId,
            channel.playlistId,
        )
        val offsetSeconds = group.epgOffsetMinutes * 60L
        // With an offset of 30 minutes (1800 s) at now 10000, the query looks up 8200, and the
        // returned start and end get 1800 added back.
        val adjustedNowSeconds = System.currentTimeMillis() / 1000 - offsetSeconds
        val entity = AppDatabase.getInstance(context).epgDao()
            .getNowProgramme(channelKey, adjustedNowSeconds)
            ?: return null
        return EpgTimelineProgramme(
            id = entity.id,
            channelTvgId = channelKey,
            title = entity.title,
            startUnix = entity.startUnix + offsetSeconds,
            endUnix = entity.endUnix + offsetSeconds,
        )
    }
}
