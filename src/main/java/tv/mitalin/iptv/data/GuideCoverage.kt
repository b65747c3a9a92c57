package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.data.db.AppDatabase

/** What the stored guide holds for one guide source (the settings' coverage line). */
sealed class GuideCoverage

/** The stored guide could not be read. */
object GuideCoverageUnavailable : GuideCoverage()

/** The source has not imported any listings yet. */
object GuideCoverageAwaitingImport : GuideCoverage()

/** The source's channels have no current or upcoming programme. */
object GuideCoverageNoListings : GuideCoverage()

/**
 * [scheduleCount] channels of the source have current or upcoming programmes; their last
 * programmes end between [earliestEnd] and [latestEnd] (epoch seconds).
 */
data class GuideCoverageStats(val scheduleCount: Int, val earliestEnd: Long, val latestEnd: Long) : GuideCoverage()

/** Reads the stored guide's coverage of the guide source [sourceKey]. */
suspend fun loadGuideCoverage(context: Context, sourceKey: String): GuideCoverage {
    if (sourceKey.isBlank()) return GuideCoverageUnavailable
    if (EpgSettingsStore(context).getSourceSuccess(sourceKey) <= 0L) return GuideCoverageAwaitingImport
    val dao = AppDatabase.getInstance(context).epgDao()
    val nowUnix = System.currentTimeMillis() / 1000L
    // Every channel id sorts between "" and U+FFFF.
    val channels = dao.futureChannelsFromSourceInRange("", "\uFFFF", nowUnix, sourceKey)
    if (channels.isEmpty()) return GuideCoverageNoListings
    // Chunks keep each IN list under SQLite's bound-argument limit.
    val ends = channels.chunked(500).flatMap { dao.upcomingScheduleEnds(it, nowUnix) }
    if (ends.isEmpty()) return GuideCoverageNoListings
    return GuideCoverageStats(channels.size, ends.min(), ends.max())
}
