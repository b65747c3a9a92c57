package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.StreamPrefetchCache
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

/**
 * Fetches addon streams in the background and stores them in the shared cache,
 * unless the activity is finishing by then.
 */
suspend fun StreamPrefetchTask(
    activity: AddonDetailActivity,
    addonUrl: String,
    streamType: String
) {
    // The fetch runs on IO, off the main thread.
    val streams = withContext(Dispatchers.IO) {
        AddonStreamsFetcher(activity, addonUrl, streamType)()
    }
    // Results that arrive after the activity starts finishing are not cached.
    if (activity.isFinishing) {
        return
    }
    StreamPrefetchCache.put(addonUrl, streamType, streams)
}
