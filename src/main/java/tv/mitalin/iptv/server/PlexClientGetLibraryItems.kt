/*
 * Fetches one page of library items on the IO dispatcher. It first builds a request path, either
 * from a plain section id or by adding paging to a ready-made path. It then sends that path
 * through executeGetWithFailover and parses the body with a config rebuilt around whichever base
 * URL answered. A missing body or any thrown error yields an empty list rather than an exception.
 */
package tv.mitalin.iptv.server

import java.net.URLEncoder
import tv.mitalin.iptv.addon.MetaPreview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlexClient.getLibraryItems(
        config: MediaServerConfig,
        sectionId: String,
        type: String,
        limit: Int,
        skip: Int,
        onTotalCount: ((Int) -> Unit)?
    ): List<MetaPreview> = withContext(Dispatchers.IO) {
        try {
            // A type of "series" maps to Plex type 2, and every other value, including "movie",
            // maps to 1.
            val plexType = if (type == "series") 2 else 1
            // A section id starting with "/" is already a full path; only paging is appended
            val path = if (sectionId.startsWith("/")) {
                // Paging parameters join with '&' when the path already has a query, so "/x?a=1"
                // becomes "/x?a=1&X-Plex-Container-Start=…".
                val separator = if (sectionId.contains('?')) '&' else '?'
                "$sectionId$separator" +
                    "X-Plex-Container-Start=$skip&X-Plex-Container-Size=$limit"
            } else {
                "/library/sections/" +
                    "${URLEncoder.encode(sectionId, "UTF-8")}/all" +
                    "?type=$plexType" +
                    "&sort=addedAt:desc" +
                    "&X-Plex-Container-Start=$skip&X-Plex-Container-Size=$limit"
            }
            val execution = executeGetWithFailover(config, path)
            val body = execution.body ?: return@withContext emptyList()
            // Parsing uses the base that actually served the response, which may differ from
            // config.baseUrl after failover.
            val effectiveConfig = effectiveBaseConfig(config, execution.activeBaseUrl)
            parseLibraryItemsResponse(effectiveConfig, body, type, onTotalCount)
        } catch (e: Throwable) { emptyList() }
    }
