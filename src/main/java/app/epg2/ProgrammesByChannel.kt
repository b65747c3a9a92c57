/*
 * Fetches programmes for the given channel keys between start and end in one DAO query and groups
 * them by channelTvgId; keys with no rows are absent from the map.
 */
package app.epg2

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

suspend fun programmesByChannel(
    appDatabase: AppDatabase,
    keys: Set<String>,
    start: Long,
    end: Long
): Map<String, List<EpgTimelineProgramme>> {
    return appDatabase.epgDao().getTimelineProjectionForChannelsWithFallback(keys.toList(), start, end).groupBy {
        it.channelTvgId
    }
}
