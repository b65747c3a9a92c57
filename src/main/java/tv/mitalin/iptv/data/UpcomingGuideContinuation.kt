/*
 * Loads a series' upcoming guide entries from the EPG database: milliseconds become seconds, minus
 * the series offset, with no upper time bound.
 */
package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

suspend fun loadUpcomingGuide(
    context: Context,
    series: SeriesRecording,
    timestampMs: Long,
): List<EpgTimelineProgramme> {
    val epgDao = AppDatabase.getInstance(context).epgDao()
    return epgDao.getUpcomingGuide(
            series.guideChannelId,
            timestampMs / 1000L - series.offsetSeconds,
            Long.MAX_VALUE,
    )
}
