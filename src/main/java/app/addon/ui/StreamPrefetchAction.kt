package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.StreamPrefetchCache
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

/**
 * Loads the streams on the IO dispatcher, then caches and shows them unless the
 * activity is finishing.
 */
class StreamPrefetchAction(private val activity: AddonStreamsActivity) {
    suspend operator fun invoke() {
        val allStreams = withContext(Dispatchers.IO) {
            // A null metaJob skips the wait; otherwise streams are requested only after it
            // completes.
            activity.metaJob?.join()
            fetchStreams(activity)
        }
        // Nothing is cached or shown once the activity is finishing.
        if (activity.isFinishing) return
        StreamPrefetchCache.put(activity.contentType, activity.contentId, allStreams)
        activity.showStreams(allStreams)
    }
}
