/*
 * Reads the resume point and watched flags for one movie, then sets the watched state, the
 * remaining-time row and the play button label on the detail screen.
 */
package app.vod

import android.content.Context
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodDetailActivity

internal suspend fun VodDetailActivity.updateResumeProgress(
    vodId: String,
    stream: VodStream,
) {
    val activeProfileId = getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        .getString("active_profile", "Default") ?: "Default"
    val (resumeState, isWatchedFallback) = withContext(Dispatchers.IO) {
        val resumeState = db.resumeDao()
            .getResumePoint(vodId)
        // An entry under the "vod_<vodId>" prefix also counts as watched when its contentId equals
        // vodId and its position and duration are both 1.
        val watchedFallback = db.watchedEpisodeDao()
            .isWatched(vodId) ||
            db.resumeDao().getAllByPrefix("vod_${stream.vodId}")
                .any { it.contentId == vodId && it.durationMs == 1L && it.positionMs == 1L }
        resumeState to watchedFallback
    }
    // The screen may have closed during the database read, so the views are not touched in that
    // case.
    if (isFinishing || isDestroyed) return
    val position = resumeState?.positionMs ?: 0L
    val duration = resumeState?.durationMs ?: 0L
    // This is an integer percentage. For example, 5,520,000 of 6,000,000 ms gives 92, which counts
    // as watched.
    val isWatchedByProgress = duration > 0L && (position * 100L / duration) >= 92L
    val isWatchedByMarker = position == 1L && duration == 1L
    watched = isWatchedByProgress || isWatchedByMarker || isWatchedFallback
    updateWatchedButton()
    if (resumeState != null && position > 0L && duration > 0L && !isWatchedByProgress && !isWatchedByMarker) {
        // Minutes are floored. For example, 4,200,000 ms left gives 70 minutes, shown as "1h 10m".
        val remainingMin = ((duration - position) / 60_000).toInt()
        val hours = remainingMin / 60
        val mins = remainingMin % 60
        val remainingLabel = if (hours > 0) {
            "${hours}h ${mins}m"
        } else {
            "${mins}m"
        }
        textRemaining.text = getString(R.string.vod_remaining, remainingLabel)
        progressRemaining.progress = (position * 100L / duration).toInt().coerceIn(0, 100)
        remainingRow.visibility = View.VISIBLE
        buttonPlay.text = getString(R.string.vod_resume)
    } else {
        remainingRow.visibility = View.GONE
        buttonPlay.text = getString(R.string.vod_play)
    }
}
