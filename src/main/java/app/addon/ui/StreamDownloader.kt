/*
 * Picks a stream for an addon item, hands its URL to ChannelHelper.startDownload and reports the
 * outcome with a toast. Streams come from StreamPrefetchCache when present, otherwise from
 * StreamFetcher on the IO dispatcher, which returns an empty list if the fetch fails.
 */
package app.addon.ui

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.StreamPrefetchCache
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

/**
 * Gets the streams for the selected item and starts a download of the first
 * HTTP(S) stream that isn't filtered out, showing a toast with the outcome.
 */
internal class StreamDownloader(
    private val addonId: String,
    private val streamId: String,
    private val activity: AddonDetailActivity,
    private val title: String,
    private val fileName: String,
    private val sourceName: String?,
) {
    suspend fun run() {
        // Use prefetched streams if present, otherwise fetch them.
        val streams = StreamPrefetchCache.get(addonId, streamId)
            ?: withContext(Dispatchers.IO) {
                // Only this fetch runs on IO; the rest of run() resumes on the caller's
                // dispatcher, where the toasts are shown.
                StreamFetcher(activity, addonId, streamId).run()
            }

        // The activity may have been closed while the streams were fetched.
        if (activity.isFinishing || activity.isDestroyed) return

        val addonStore = AddonStore(activity)
        // Dolby Vision streams are dropped only when the store's filterDolbyVision setting is on;
        // every other stream passes.
        val filtered = streams.filter { s ->
            if (s.isDolbyVision && addonStore.filterDolbyVision) return@filter false
            true
        }
        val stream = filtered.firstOrNull { s ->
          val url = s.url
          url != null && url.isNotBlank() && (url.startsWith("http://", true) || url.startsWith("https://", true))
        }

        if (stream != null) {
            val url = stream.url
            if (url != null && url.isNotBlank()) {
                // An id that ServerIdCodec recognises is tagged "server"; any other id is tagged
                // "addon".
                val sourceType = if (ServerIdCodec.isServerId(streamId)) "server" else "addon"
                val recording = RecordingService.isRunning
                ChannelHelper.startDownload(
                    activity,
                    null,
                    url,
                    title,
                    null,
                    fileName,
                    sourceType,
                    sourceName,
                    null,
                    stream.behaviorHints?.proxyHeaders?.request,
                    0L,
                    0,
                    0L,
                    false,
                )
                Toast.makeText(activity, "Downloading $title...", Toast.LENGTH_SHORT).show()
                return
            }
        }
        // Reached when no stream passed the filters, including when a failed fetch gave an empty
        // list.
        Toast.makeText(activity, "No downloadable stream found \u2014 select a stream manually.", Toast.LENGTH_LONG).show()
    }
}
