/*
 * Fetches every episode of a Plex show through its allLeaves listing. For each watched or partly
 * watched episode it returns an encoded episode id paired with its playback state. A cached result
 * keyed by server id and show key is returned before any request is made. Failed requests and
 * exceptions give an empty list.
 */
package tv.mitalin.iptv.server

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

internal suspend fun PlexClient.getSeriesEpisodeStates(
    config: MediaServerConfig,
    showRatingKey: String
): List<Pair<String, ServerUserItemData>> = withContext(Dispatchers.IO) {
    // Check cache first
    val cacheKey = "${config.id}|$showRatingKey"
    PlexClient.takeCachedEpisodeStates(cacheKey)?.let { return@withContext it }

    try {
        val url = "${config.baseUrl}/library/metadata/${URLEncoder.encode(showRatingKey, "UTF-8")}/allLeaves"
        val body = PlexClient.http.newCall(buildRequest(url, config)).execute()
            .use { if (it.isSuccessful) it.body?.string() else null }
            ?: return@withContext emptyList()
        val arr = JSONObject(body).optJSONObject("MediaContainer")?.optJSONArray("Metadata") ?: JSONArray()
        val result = mutableListOf<Pair<String, ServerUserItemData>>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val ratingKey = obj.optString("ratingKey").takeIf { it.isNotBlank() } ?: continue
            val season = obj.optInt("parentIndex", 1)
            // A missing episode index falls back to the episode's 1-based position in the listing.
            val episode = obj.optInt("index", i + 1)
            val viewOffsetMs = obj.optLong("viewOffset", 0L)
            val viewCount = obj.optInt("viewCount", 0)
            // An episode counts as watched only when it has been viewed and has no saved offset,
            // so a resumed rewatch is kept as in progress instead.
            val watched = viewCount > 0 && viewOffsetMs <= 0L
            if (!watched && viewOffsetMs <= 0L) continue
            // The duration is at least 1 for watched episodes and at least the offset plus one
            // second for in-progress ones, so offset 30000 with no duration gives 31000; an absent
            // lastViewedAt gives 0 rather than the current time.
            val state = ServerUserItemData(
                itemId = ratingKey,
                positionMs = viewOffsetMs,
                durationMs = maxOf(if (watched) 1L else viewOffsetMs + 1000L, obj.optLong("duration", 0L)),
                played = watched,
                lastPlayedEpochMs = obj.optLong("lastViewedAt", 0L).takeIf { it > 0 }?.let { it * 1000 } ?: 0L
            )
            result.add(
                ServerIdCodec.encodeEpisodeId(config.id, showRatingKey, season, episode, ratingKey) to state
            )
        }
        result
    } catch (_: Throwable) {
        emptyList()
    }
}
