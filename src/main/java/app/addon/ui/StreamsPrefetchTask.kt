package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.StreamPrefetchCache
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

/** Loads the streams off the main thread, caches them and shows them. */
internal suspend fun AddonStreamsActivity.streamsPrefetchTask() {
    val streams = withContext(Dispatchers.IO) {
        // Without a forced refresh, the repository may return results it already holds.
        addonRepository.streams(contentType, contentId, false)
    }
    // If the activity is closing, the streams are neither cached nor shown.
    if (isFinishing) return
    StreamPrefetchCache.put(contentType, contentId, streams)
    showStreams(streams)
}
