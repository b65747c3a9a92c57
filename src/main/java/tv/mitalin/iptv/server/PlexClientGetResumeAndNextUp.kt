/*
 * Builds a continue-watching row for a Plex server. It reads items from the continue-watching
 * hubs, or from the on-deck list when no hubs come back. It keeps in-progress items and unwatched
 * episodes and pairs each kept episode or movie with its playback state. Episodes get their
 * preview built here with an encoded episode id, movies go through parseMetaPreview, and other
 * types are dropped. Any exception yields an empty list, discarding items gathered so far.
 */
package tv.mitalin.iptv.server

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.mitalin.iptv.addon.MetaPreview
import java.util.Locale

internal suspend fun PlexClient.getResumeAndNextUp(config: MediaServerConfig): List<Pair<MetaPreview, ServerUserItemData>> = withContext(Dispatchers.IO) {
    try {
        val result = mutableListOf<Pair<MetaPreview, ServerUserItemData>>()
        // The container start and size parameters ask for at most 30 entries starting at offset 0.
        val hubUrl = config.baseUrl + "/hubs/continueWatching?X-Plex-Container-Start=0&X-Plex-Container-Size=30"
        val hubBody = PlexClient.http.newCall(buildRequest(hubUrl, config)).execute()
            .use { if (it.isSuccessful) it.body?.string() else null }
        // A failed status, an empty body or a missing container leaves hubArr null, which sends
        // control to the on-deck fallback below.
        val hubArr = if (hubBody.isNullOrBlank()) null else JSONObject(hubBody).optJSONObject("MediaContainer")?.optJSONArray("Hub")

        val items = mutableListOf<JSONObject>()
        // Metadata from every hub is flattened into one list, so an item that appears in two hubs
        // is added twice.
        if (hubArr != null && hubArr.length() > 0) {
            for (h in 0 until hubArr.length()) {
                hubArr.optJSONObject(h)?.optJSONArray("Metadata")?.let { meta ->
                    for (i in 0 until meta.length()) meta.optJSONObject(i)?.let { items.add(it) }
                }
            }
        } else {
            // No continue-watching hubs: fall back to the on-deck list
            val ondeckUrl = config.baseUrl + "/library/onDeck"
            val ondeckBody = PlexClient.http.newCall(buildRequest(ondeckUrl, config)).execute()
                .use { if (it.isSuccessful) it.body?.string() else null }
            if (!ondeckBody.isNullOrBlank()) {
                JSONObject(ondeckBody).optJSONObject("MediaContainer")?.optJSONArray("Metadata")?.let { meta ->
                    for (i in 0 until meta.length()) meta.optJSONObject(i)?.let { items.add(it) }
                }
            }
        }

        items.forEach { obj ->
            val type = obj.optString("type").lowercase(Locale.US)
            // Items without a ratingKey are skipped, since it becomes the state's itemId.
            val ratingKey = obj.optString("ratingKey").takeIf { it.isNotBlank() } ?: return@forEach
            val viewOffsetMs = obj.optLong("viewOffset", 0L)
            val durationMs = obj.optLong("duration", 0L)
            val viewCount = obj.optInt("viewCount", 0)
            // lastViewedAt is read as seconds, so 1000 becomes 1,000,000 ms; a missing or zero
            // value falls back to the current time.
            val lastViewedAt = obj.optLong("lastViewedAt", 0L).takeIf { it > 0 }?.let { it * 1000 } ?: System.currentTimeMillis()
            // Keep in-progress items and unwatched next-up episodes
            if (viewOffsetMs <= 0 && !(type == "episode" && viewCount == 0 && viewOffsetMs <= 0)) return@forEach

            // For in-progress items the duration is raised to at least the offset plus one second,
            // so offset 5000 with duration 0 gives 6000 and the position stays below the duration;
            // next-up episodes get 0 for both.
            val state = ServerUserItemData(
                itemId = ratingKey,
                positionMs = viewOffsetMs,
                durationMs = if (viewOffsetMs > 0) maxOf(durationMs, viewOffsetMs + 1000) else 0L,
                played = viewCount > 0,
                lastPlayedEpochMs = lastViewedAt
            )

            when (type) {
                "episode" -> {
                    // Episodes without a show key are dropped, because the encoded id needs it.
                    val showKey = obj.optString("grandparentRatingKey").takeIf { it.isNotBlank() } ?: return@forEach
                    val showTitle = obj.optString("grandparentTitle").ifBlank { obj.optString("title") }
                    val title = obj.optString("title")
                    // A missing season or episode number defaults to 1.
                    val season = obj.optInt("parentIndex", 1)
                    val episode = obj.optInt("index", 1)
                    val cwId = ServerIdCodec.encodeEpisodeId(config.id, showKey, season, episode, ratingKey)
                    // The poster prefers the show's artwork and falls back to the episode
                    // thumbnail, while the background prefers the episode thumbnail, then art.
                    val poster = obj.optString("grandparentThumb").takeIf { it.isNotBlank() }?.let { resolvePlexImageUrl(config, it) }
                        ?: obj.optString("thumb").takeIf { it.isNotBlank() }?.let { resolvePlexImageUrl(config, it) }
                    val art = obj.optString("thumb").takeIf { it.isNotBlank() }?.let { resolvePlexImageUrl(config, it) }
                        ?: obj.optString("art").takeIf { it.isNotBlank() }?.let { resolvePlexImageUrl(config, it) }
                    // The name reads like "Show · S2E5 — Pilot", and the dash part is left out
                    // when the episode title is blank.
                    result.add(
                        MetaPreview(
                            id = cwId,
                            type = "series",
                            name = "$showTitle · S${season}E${episode}${if (title.isNotBlank()) " — $title" else ""}",
                            poster = poster,
                            background = art,
                            description = obj.optString("summary").takeIf { it.isNotBlank() }
                        ) to state
                    )
                }
                "movie" -> {
                    // Movies whose preview cannot be parsed are dropped.
                    parseMetaPreview(config, obj, "movie")?.let { preview ->
                        result.add(preview to state)
                    }
                }
            }
        }
        result
    } catch (_: Throwable) {
        emptyList()
    }
}
