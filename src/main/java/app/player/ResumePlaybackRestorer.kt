package app.player

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/**
 * Starts the add-on player at the position saved for [contentId] (from the start when none is
 * saved) with [requestHeaders]; [completion] is unused.
 */
class ResumePlaybackRestorer(
    private val activity: AddonPlayerActivity,
    private val requestHeaders: Map<String, String>?,
    private val contentId: String,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val saved = withContext(Dispatchers.IO) {
            AppDatabase.getInstance(activity).resumeDao().getResumePoint(contentId)
        }
        if (activity.isFinishing || activity.isDestroyed) return
        val position = saved?.positionMs?.coerceAtLeast(0L) ?: 0L
        activity.savedPositionMs = position
        saved?.durationMs?.takeIf { it > 0L }?.let { activity.savedDurationMs = it }
        activity.startPlayback(requestHeaders, position, false)
        activity.playbackHandler.post(activity.startPlaybackRunnable)
    }
}
