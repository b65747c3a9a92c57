/*
 * Loads every episode of one series, with its user data, in a single request. For each episode
 * that is played or partly watched, it returns the encoded episode id paired with position,
 * duration, played flag and last-played time. A cached list under the same key is returned before
 * any request is made. A non-success response, a missing body or any exception yields an empty
 * list.
 */
package tv.mitalin.iptv.server

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

suspend fun JellyfinEmbyClient.getSeriesEpisodeStates(
    config: MediaServerConfig,
    seriesItemId: String
): List<Pair<String, ServerUserItemData>> {
    // The cache key combines the server config id and the series id, so equal series ids on
    // different servers stay apart.
    val key = "${config.id}|$seriesItemId"
    // Return cached states for this series if present.
    JellyfinEmbyClient.takeCachedEpisodeStates(key)?.let { return it }
    return try {
        val url =
            config.baseUrl +
                "/Shows/${URLEncoder.encode(seriesItemId, "UTF-8")}/Episodes" +
                "?UserId=${URLEncoder.encode(config.userId, "UTF-8")}" +
                "&Fields=UserData,RunTimeTicks,ParentIndexNumber,IndexNumber"
        // A `return` inside `use` exits the whole function with an empty list, and the response is
        // still closed.
        val body = JellyfinEmbyClient.http.newCall(buildRequest(url, config)).execute().use { resp ->
            if (!resp.isSuccessful) return emptyList()
            resp.body?.string() ?: return emptyList()
        }
        val items = JSONObject(body).optJSONArray("Items") ?: JSONArray()
        val result = mutableListOf<Pair<String, ServerUserItemData>>()
        for (i in 0 until items.length()) {
            val jitem = items.optJSONObject(i) ?: continue
            val episodeId = jitem.optString("Id").takeIf { it.isNotBlank() } ?: continue
            val season = jitem.optInt("ParentIndexNumber", 1)
            // A missing IndexNumber falls back to the item's position in the list plus one, and a
            // missing season falls back to 1.
            val episode = jitem.optInt("IndexNumber", i + 1)
            val userData = jitem.optJSONObject("UserData") ?: continue
            val isPlayed = userData.optBoolean("Played", false)
            val posTicks = userData.optLong("PlaybackPositionTicks", 0L)
            val totalTicks = jitem.optLong("RunTimeTicks", 0L)
            // Episodes that are neither played nor started are left out.
            if (!isPlayed && posTicks <= 0L) continue

            val positionMs = posTicks / 10_000L
            val durationMs = totalTicks / 10_000L
            // Played episodes need only a non-zero duration; in-progress ones at least 1s past the position.
            val minDuration = if (isPlayed) 1L else positionMs + 1000L
            // For example, a played episode with no RunTimeTicks gets a duration of 1 ms. An
            // in-progress episode at 60,000 ms with no runtime gets 61,000.
            val resolvedDuration = if (durationMs >= minDuration) durationMs else minDuration
            val previewId =
                ServerIdCodec.encodeEpisodeId(
                    config.id,
                    seriesItemId,
                    season,
                    episode,
                    episodeId
                )
            val lastPlayedIso = userData.optString("LastPlayedDate", "")
            // The fallback of 0L is passed explicitly for an empty or unparseable date.
            val lastPlayedDateAdded = parseIsoDateMs(lastPlayedIso, 0L)
            result += previewId to
                ServerUserItemData(
                    itemId = episodeId,
                    positionMs = positionMs,
                    durationMs = resolvedDuration,
                    played = isPlayed,
                    lastPlayedEpochMs = lastPlayedDateAdded
                )
        }
        result
    } catch (_: Throwable) {
        emptyList()
    }
}
