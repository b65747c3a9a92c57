package app.search

import android.os.SystemClock
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgSearchProgramme
import tv.mitalin.iptv.data.db.EpgSearchQueries
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity

internal class UpcomingProgrammeSearch(
    private val queryText: String,
    private val channels: List<Channel>,
    private val allTime: Boolean,
    private val database: AppDatabase,
    private val timings: SearchTimer,
    private val activity: SearchActivity
) { 
    suspend fun run(): List<Pair<Channel, EpgSearchProgramme>> {
val q = queryText.trim()
        // A blank query or an empty channel list returns before any database work.
        if (q.isEmpty() || channels.isEmpty()) return emptyList()
        val now = System.currentTimeMillis() / 1000
        // Index é reutilizado do cache quando foi montado sobre a mesma lista.
        val cached = SearchActivity.cachedSearchIndex.takeIf {
            // Identity comparison, so an equal but different list rebuilds the index.
            it?.list === channels
        }
        val index = cached?.cleanup ?: SearchActivity.indexChannels(
            channels 
        )
        if (index.channelsByPlaylist.isEmpty()) return emptyList()

        // Without allTime the window runs from two days before now to three days after;
        // now=1,000,000 gives 827,200..1,259,200.
        val minSnapshot = if (allTime) 0L else now - 2 * 86_400L
        val maxSnapshot = if (allTime) Long.MAX_VALUE else now + 3 * 86_400L
        val snapshotRange = if (allTime) null else minSnapshot..maxSnapshot
        val sql = EpgSearchQueries(database)
        val byId = LinkedHashMap<Long, EpgSearchProgramme>()

        suspend fun add(p: EpgSearchProgramme) {
            // Programmes whose channel isn't in the index are dropped, and for a repeated id the
            // first one seen is kept.
            if (SearchActivity.lookupCachedList(activity, index.channelsByPlaylist, p.channelTvgId) != null) {
                byId.putIfAbsent(p.id, p)
                // Trim intermediário: acima de 1204, ficam os 602 primeiros na ordem do comparador.
                if (byId.size > 1204) {
                    val trimmed = byId.values.sortedWith(compareBy<EpgSearchProgramme>({ it.startUnix }, { it.title })).take(602)
                    byId.clear()
                    trimmed.forEach { byId[it.id] = it }
                }
            }
        }

        // Fast path: FTS query; null means it can't be used here, so fall
        // back to the keyed path below.
        val ftsRows = recordTiming(timings, "progSql") {
            sql.upcomingFts(activity, q, now, snapshotRange)
        }
        if (ftsRows != null) {
            ftsRows.forEach { add(it) }
        } else {
        // Fallback: resolve the keys to ask SQL for first.
        val smallList = recordTiming(timings, "keys") {
            SearchActivity.collectChannelsForKeys(activity, database, index.pinnedKeys)
        }

        if (smallList != null) {
            val results = recordTiming(timings, "progSql") {
                coroutineScope {
                    UpcomingChunkSearch(
                        scope = this, channelIds = smallList, queries = sql,
                        query = q, nowUnix = now, startUnix = minSnapshot, endUnix = maxSnapshot
                    ).run()
                }
            }.flatten()
            results.forEach { add(it) }
        } else {
            // No keys: query per chunk of the index keys, then once more without keys.
            index.seenKeys.toList().chunked(950).forEach { chunk ->
                coroutineContext.ensureActive()
                val half = recordTiming(timings, "progSql") {
                    sql.upcoming(chunk, q, now, 1000)
                }
                half.forEach { add(it) }
            }
            coroutineContext.ensureActive()
            val fetched = recordTiming(timings, "progSql") {
                sql.upcoming(null, q, now, 4000)
            }
            fetched.forEach { add(it) }
        }
        }

        // Sorted, resolved to channels, deduplicated per channel, start and
        // title, and capped at 301 pairs.
        return byId.values.sortedWith(compareBy<EpgSearchProgramme>({ it.startUnix }, { it.title }))
            .flatMap { p ->
                SearchActivity.lookupCachedList(activity, index.channelsByPlaylist, p.channelTvgId)
                    ?.map { ch -> ch to p }
                    ?: emptyList()
            }
            .distinctBy { (ch, p) -> "${ch.playlistId}_${ch.streamId}_${p.startUnix}_${p.title}" }
            .take(301
        )
}
    companion object {
 // Adds the block's elapsed time to the key's total, also when the block throws.
 private inline fun <T> recordTiming(timings: SearchTimer, key: String, block: () -> T): T {
 val start = SystemClock.elapsedRealtime()
 try {
 return block()
 } finally {
 // Times add up per key, so "progSql" totals every query pass.
 timings.timings[key] = (timings.timings[key] ?: 0L) + (SystemClock.elapsedRealtime() - start)
 }}
    }
}
