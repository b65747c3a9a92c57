package app.home.channels

import app.epg2.ChannelProjections
import app.epg2.GuideDataLoader
import app.epg2.WindowBounds
import app.epg2.WindowBuildResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Loads the deferred EPG rows of a guide window in chunks and hands each chunk's rows
 * to the row adapter.
 */
class EpgRowLoadJob(
    private val cacheHolder: WindowBuildResult,
    private val activity: TvHomeActivity,
    private val timeWindow: WindowBounds,
    private val epgKey: String,
    private val channels: ArrayList<Channel>,
    private val offsetProvider: EpgOffsetLookup,
) {
    /**
     * Processes deferred keys in 64-entry chunks.
     * Each chunk's rows are built on the default dispatcher.
     * The result is committed to the adapter only if neither the time range nor category has changed.
     */
    suspend fun loadEpgRows() {
        // Example: 150 deferred keys give chunks of 64, 64 and 22. An empty key list commits
        // nothing.
        val chunks = cacheHolder.deferredKeys.chunked(64)
        for (chunk in chunks) {
            // This is checked before building, so no background work is spent on a window or
            // category the user has already left.
            if (activity.isFinishing || activity.isDestroyed || activity.lastFocusTime != timeWindow.startUnix) return
            if (activity.epgRowAdapter.categoryKey != epgKey) return

            val rows = withContext(Dispatchers.Default) {
                GuideDataLoader(
                    activity, chunk, timeWindow.startUnix, timeWindow.endUnix,
                    channels, cacheHolder.programmesByKey, offsetProvider, { ChannelProjections.TVG_ID(it as Channel) }
                ).load()
            }

            // The check is repeated after the suspension, because focus or category can change
            // while rows build. Chunks already committed stay in the adapter.
            if (activity.isFinishing || activity.isDestroyed || activity.lastFocusTime != timeWindow.startUnix) return
            if (activity.epgRowAdapter.categoryKey != epgKey) return
            activity.epgRowAdapter.replaceChannelRows(epgKey, rows)
        }
    }
}
