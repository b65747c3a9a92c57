package app.server.browse

import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/**
 * Fetches one page of a server section (60 items); yields an empty list on failure.
 */
class FetchSectionPageCoroutine(@JvmField val activity: ServersBrowseActivity, private val config: MediaServerConfig, private val section: String, private val cursor: String, private val limit: Int) {
    /**
     * Any failure, cancellation included, yields an empty page, so callers cannot tell a failure
     * from an empty section.
     */
    suspend fun invoke() = runCatching {
        activity.repo.fetchSectionPage(config, section, cursor, limit, 60)
    }.getOrDefault(emptyList())
}
