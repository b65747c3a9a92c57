/*
 * Loads the saved resume point for one content id on the IO dispatcher, then, back on the calling
 * context, fills the detail screen's remaining-time text and progress bar. The row is hidden when
 * there is no point or when position or duration is not positive.
 */
package app.vod

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

class SeriesResumeRemainingLoader(private val activity: SeriesDetailActivity, private val contentId: String) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        val point = withContext(Dispatchers.IO) { AppDatabase.getInstance(activity).resumeDao().getResumePoint(contentId) }
        if (point != null && point.durationMs > 0 && point.positionMs > 0) {
            // Integer division drops partial minutes: 5,430,000 ms left gives 90 minutes, shown as
            // "1h 30m", while 45 minutes shows as "45m".
            val totalMinutes = ((point.durationMs - point.positionMs) / 60000).toInt()
            val hours = totalMinutes / 60
            val minutes = totalMinutes % 60
            activity.textRemaining.text = activity.getString(
                R.string.vod_remaining,
                if (hours > 0) "${hours}h ${minutes}m" else "${minutes}m"
            )
            // Percent watched, e.g. 600,000 of 2,400,000 ms gives 25; clamped so a position past
            // the duration still shows 100.
            activity.progressRemaining.progress = ((point.positionMs * 100 / point.durationMs).toInt()).coerceIn(0, 100)
            activity.remainingRow.visibility = android.view.View.VISIBLE
        } else {
            activity.remainingRow.visibility = android.view.View.GONE
        }
    }
}
