/*
 * Finds guide rows near the focused row that lack a current programme and fetches their EPG data
 * in batches. After a 300 ms pause it checks again that the activity is alive and still shows
 * rowTag's category, so a quick change of focus or category cancels the work. The chosen channels
 * go to PortalEpgBatchFetcher on the IO dispatcher, and each batch it reports is passed to an
 * EpgRowBatchLoader, which reads the stored programmes and refreshes those rows.
 */
package app.epg2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.PortalEpgBatchFetcher
import tv.mitalin.iptv.data.LazyEpgState
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import java.util.ArrayList

internal class EpgRowPrefetcher(
    private val activity: EpgGuideActivity,
    private val rowTag: String,
    private val startIndex: Int,
    private val windowStart: Long,
    private val windowEnd: Long,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Brief delay before checking the rows
        delay(300)
        if (activity.isFinishing || activity.isDestroyed) return
        val adapter = activity.rowAdapter
        if (adapter.categoryKey != rowTag) return
        val allRows = adapter.rows
        if (allRows.isEmpty()) return

        // Prefetch from two rows above the focused row to fourteen below it
        val min = maxOf(0, startIndex - 2)
        // Example: startIndex 1 with 10 rows gives min 0 and max 9, so both ends are clamped to
        // the list.
        val max = minOf(allRows.size - 1, startIndex + 14)
        val nowSec = System.currentTimeMillis() / 1000

        // Count visible rows that would actually need a fetch.
        val toFetch = ArrayList<Channel>(16)
        for (i in min..max) {
            val row = allRows[i]
            val hasCurrentOrUpcoming = row.segments.any {
                // Only a segment spanning nowSec with a programme counts, so a row holding only
                // future segments is still fetched.
                it.endUnix > nowSec && it.startUnix <= nowSec && it.programme != null
            }
            if (hasCurrentOrUpcoming) continue
            // Channels whose playlist does not have lazy EPG enabled are skipped even when their
            // row is empty.
            if (!LazyEpgState.isPlaylistEnabled(activity, row.channel.playlistId)) continue
            toFetch += row.channel
        }
        if (toFetch.isEmpty()) return

        val channels = toFetch

        val db = AppDatabase.getInstance(activity)
        val prefetchLoader = EpgRowBatchLoader(activity, rowTag, db, windowStart, windowEnd)
        withContext(Dispatchers.IO) {
            // Both the fetch and the per-batch callbacks run under the IO dispatcher; the loader
            // switches to the main thread itself for the refresh.
            PortalEpgBatchFetcher(
                appContext = activity,
                channels = channels,
                batchSize = 16,
                onChannelsUpdated = { key, ids -> prefetchLoader(key, ids) },
            ).invoke()
        }
    }
}
