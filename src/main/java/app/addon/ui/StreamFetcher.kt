package app.addon.ui

import tv.mitalin.iptv.addon.AddonStream
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

/**
 * Fetches the streams for [addonId] and [type] from the activity's repository,
 * returning an empty list if the fetch fails.
 */
internal class StreamFetcher(
    private val activity: AddonDetailActivity,
    private val addonId: String,
    private val type: String,
) {
    suspend fun run(): List<AddonStream> {
        // Any Throwable gives an empty list, so callers cannot tell a failed fetch from an item
        // with no streams.
        return try {
            activity.repository.streams(addonId, type, true)
        } catch (_: Throwable) {
            emptyList()
        }
    }
}
