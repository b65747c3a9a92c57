package app.home.channels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity

/**
 * The query runs on the IO dispatcher and rows are grouped by channelId; ids without programmes
 * get no key in the map.
 */
suspend fun programmeDbRefreshJob(
    db: AppDatabase,
    tvgIds: List<String>,
    startSec: Long,
    endTime: Long,
): Map<String, List<EpgProgrammeEntity>> = withContext(Dispatchers.IO) {
    db.epgDao().getProgrammesInRange(tvgIds, startSec, endTime)
        .groupBy { it.channelId }
}
