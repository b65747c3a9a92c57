/*
 * Prepares all guide rows for a window. It first fills the shared EPG map from the database on the
 * IO dispatcher. Then it groups scheduled recordings by playlist and stream, and builds rows from
 * the result channel list. Rows are built only after the map is filled, because they read from it.
 */
package app.epg2

import android.content.Context
import app.kotlin.SupportUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.ScheduledRecording
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import java.util.concurrent.ConcurrentHashMap
import tv.mitalin.iptv.data.model.Channel

internal class GuideDataLoader(
    private val context: Context,
    private val channels: List<Pair<Long, String>>,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val resultList: ArrayList<Channel>,
    private val epgCache: ConcurrentHashMap<String, List<EpgTimelineProgramme>>,
    private val scope: (Channel) -> Long,
    private val callback: (Channel) -> Any?
) {


 suspend  fun load(): ArrayList<EpgRowData> {
        val database = AppDatabase.getInstance(context)
        // Duplicate tvg ids are queried once.
        val tvgIds = channels.map { pair: Pair<Long, String> -> pair.second }.distinct()
        // If one tvg id appears under several playlists, associate keeps the playlist of the last
        // pair.
        val channelIds = channels.associate { (plId, tvgId) -> tvgId to plId }

        // With no ids the query is skipped, and rows are built from whatever the map already
        // holds.
        if (tvgIds.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                EpgCacheLoader(database, tvgIds, windowStart, windowEnd, epgCache, LinkedHashMap(channelIds)).load()
            }
        }

        val storedRecordings = RecordingStore(context).loadScheduled()
        val scheduledByChannel = storedRecordings.groupBy { recording: ScheduledRecording ->
            recording.playlistId to recording.streamId
        }

        // Computed once and shared by every row rather than per channel.
        val filledNoEpg = SupportUtils.fillProgrammeGaps(emptyList(), windowStart, windowEnd)

        return EpgChannelUtils.buildChannelRows(
            resultList,
            windowStart,
            windowEnd,
            epgCache,
            scheduledByChannel,
            filledNoEpg,
            scope,
            { callback(it) as String? }
        )
    }
}
