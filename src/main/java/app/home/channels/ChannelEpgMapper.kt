/*
 * Turns a list of channels and a map of programmes keyed by tvg id into one EpgRowData per
 * channel, in input order, covering fromTime to toTime. For each channel it picks an offset in
 * seconds, picks or builds a programme list, and then marks recordings on that list. offsetCache
 * lives across calls and fills as categories are seen, while ProgrammeCache is used only for
 * unshifted lists.
 */
package app.home.channels

import app.epg2.EpgSegment

import app.compat.StreamHelper
import app.epg2.EpgRowData
import app.kotlin.SupportUtils
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

class ChannelEpgMapper(
    private val includeEpg: Boolean,
    private val includeOffsets: Boolean,
    private val epgOffset: Long,
    private val offsetCache: HashMap<Pair<Long, String>, Any?>,
    private val fallbackList: List<EpgSegment>,
    private val fromTime: Long,
    private val toTime: Long,
    private val playlistId: Long,
    private val categoryMap: Map<Pair<Long, Int>, List<tv.mitalin.iptv.data.ScheduledRecording>>,
    private val activity: TvHomeActivity
) : Lambda<List<EpgRowData>>(2), Function2<List<Channel>, Map<String, List<EpgTimelineProgramme>>, List<EpgRowData>> {
    override fun invoke(channels: List<Channel>, progMap: Map<String, List<EpgTimelineProgramme>>): List<EpgRowData> {
        val rows = ArrayList<EpgRowData>(channels.size)
        for (channel in channels) {
            // Offset in seconds; per-category values are looked up once and cached by (playlist, category)
            val offsetSeconds = if (!includeEpg && (!includeOffsets || epgOffset != 0L)) {
                epgOffset
            } else {
                val offsetKey = Pair(channel.playlistId, channel.categoryId)
                ((offsetCache[offsetKey] ?: run {
                    val loadedOffsetSeconds = activity.viewModel.groupSettingsStore
                        .getSettings(channel.categoryId, channel.playlistId)
                        .epgOffsetMinutes * 60L
                    offsetCache[offsetKey] = loadedOffsetSeconds
                    loadedOffsetSeconds
                }) as Number).toLong()
            }

            // An empty tvg id counts as none, so the channel falls back to fallbackList.
            val tvgId = channel.tvgId?.takeIf { it.isNotEmpty() }
            val iptvEpg = if (tvgId != null) progMap[tvgId] else null
            val epgList = if (iptvEpg.isNullOrEmpty()) {
                fallbackList
            } else if (offsetSeconds != 0L) {
                SupportUtils.fillProgrammeGaps(
                    iptvEpg.map { programme ->
                        programme.copy(
                            startUnix = programme.startUnix + offsetSeconds,
                            endUnix = programme.endUnix + offsetSeconds
                        )
                    },
                    fromTime,
                    toTime
                )
            } else {
                // Only unshifted lists are cached, because the cache key holds playlist, tvg id
                // and time window but no offset.
                if (tvgId != null) {
                    val cache = ProgrammeCache.instance
                    @Suppress("UNCHECKED_CAST")
                    (cache.getList(playlistId, fromTime, toTime, tvgId) as List<EpgSegment>?) ?: run {
                        val built = SupportUtils.fillProgrammeGaps(iptvEpg, fromTime, toTime)
                        cache.putList(playlistId, tvgId, fromTime, toTime, built)
                        built
                    }
                } else {
                    SupportUtils.fillProgrammeGaps(iptvEpg, fromTime, toTime)
                }
            }

            // Recordings are found by (playlistId, streamId), and a channel with none gets an
            // empty list.
            val categoryRecordings = categoryMap[Pair(channel.playlistId, channel.streamId)] ?: emptyList()
            rows.add(EpgRowData(channel, fromTime, toTime, StreamHelper.markRecordingSegments(channel, epgList, categoryRecordings)))
        }
        return rows
    }
}
