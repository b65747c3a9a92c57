package app.home.channels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

/**
 * The query runs on the IO dispatcher and rows are grouped by their channel's tvg id; ids without
 * programmes get no key in the map.
 */
suspend fun programmeDbRefreshJob(
    db: AppDatabase,
    tvgIds: List<String>,
    startSec: Long,
    endTime: Long,
): Map<String, List<EpgTimelineProgramme>> = withContext(Dispatchers.IO) {
    db.epgDao().getTimelineProjectionForChannels(tvgIds, startSec, endTime)
        .groupBy { it.channelTvgId }
}
