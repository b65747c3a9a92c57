package app.epg2

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

/**
 * Gathers the EPG ids of the channels, loads their programmes inside the activity's time window,
 * and returns those programmes grouped by channel tvg id.
 */
suspend fun EpgGuideActivity.loadTimelineProjection(
    channels: List<Channel>,
    epgIdsByKey: Map<String, String>,
    database: AppDatabase
): Map<String, List<EpgTimelineProgramme>> {
    // The linked set drops duplicate ids and keeps them in first-seen order. Each channel can add
    // its own non-empty tvgId and also the non-empty id mapped from its playlistId_streamId key.
    val epgIdsToLoad = linkedSetOf<String>()
    channels.forEach { channel ->
        channel.tvgId?.takeIf { it.isNotEmpty() }?.let(epgIdsToLoad::add)
        epgIdsByKey["${channel.playlistId}_${channel.streamId}"]
            ?.takeIf { it.isNotEmpty() }
            ?.let(epgIdsToLoad::add)
    }
    if (epgIdsToLoad.isEmpty()) return emptyMap()

    // Query in chunks of 64 ids
    val programmes = ArrayList<EpgTimelineProgramme>()
    // For example, 130 ids are fetched in three queries of 64, 64 and 2 ids.
    for (chunk in epgIdsToLoad.chunked(64)) {
        programmes.addAll(
            database.epgDao()
                .getTimelineProjectionForChannelsWithFallback(chunk, windowStartUnix, windowEndUnix)
        )
    }
    return programmes.groupBy { it.channelTvgId }
}
