package tv.mitalin.iptv.data.db

/**
 * The guide of several channels in [[startUnix], [endUnix]], grouped by channel id, with the
 * synced-plan fallback of [EpgDao.getTimelineProjectionForChannelsWithFallback]. Channels without
 * programmes are absent from the map.
 */
suspend fun EpgDao.getTimelineByTvgIds(
    tvgIds: List<String>,
    startUnix: Long,
    endUnix: Long,
): Map<String, List<EpgTimelineProgramme>> =
    getTimelineProjectionForChannelsWithFallback(tvgIds, startUnix, endUnix).groupBy { it.channelTvgId }
