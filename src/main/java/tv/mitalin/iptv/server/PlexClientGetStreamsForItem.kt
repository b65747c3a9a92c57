/*
 * Lists direct-play streams for one Plex item. It reads the item's metadata, walks every Media
 * entry and each of its Parts, and turns each Part key into a token-bearing URL with a descriptive
 * title. Only the first Metadata entry is used. A failed request, missing metadata or any
 * exception returns an empty list, even if some streams were already built.
 */
package tv.mitalin.iptv.server

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import tv.mitalin.iptv.addon.AddonStream
import java.net.URLEncoder
import java.util.Locale

internal suspend fun PlexClient.getStreamsForItem(config: MediaServerConfig, ratingKey: String): List<AddonStream> = withContext(Dispatchers.IO) {
    val streams = mutableListOf<AddonStream>()
    try {
        val url = "${config.baseUrl}/library/metadata/${URLEncoder.encode(ratingKey, "UTF-8")}"
        val body = PlexClient.http.newCall(buildRequest(url, config)).execute()
            .use { if (it.isSuccessful) it.body?.string() else null }
            ?: return@withContext emptyList()
        val metadata = JSONObject(body).optJSONObject("MediaContainer")
            ?.optJSONArray("Metadata")
        val meta = metadata?.optJSONObject(0) ?: return@withContext emptyList()

        // Extract Media entries which contain quality/codec/URL info
        val mediaArr = meta.optJSONArray("Media") ?: JSONArray()
        for (i in 0 until mediaArr.length()) {
            val media = mediaArr.optJSONObject(i) ?: continue
            val videoResolution = media.optString("videoResolution")
            // For example, "4k" gives "4K", "1080" gives "1080p" and "sd" gives "SD"; an empty
            // value gives an empty label, which is filtered out of the title.
            val qualityLabel = when {
                videoResolution.equals("4k", ignoreCase = true) -> "4K"
                videoResolution.toIntOrNull() != null -> "${videoResolution}p"
                else -> videoResolution.uppercase(Locale.US)
            }
            val codec = media.optString("videoCodec").uppercase(Locale.US)
            val container = media.optString("container").uppercase(Locale.US)
            val bitrate = media.optLong("bitrate", 0)
            // Bitrate is treated as kbps, so 8500 becomes "8.5 Mbps"; a zero or missing bitrate is
            // left out.
            val bitrateStr = if (bitrate > 0) String.format(Locale.US, "%.1f Mbps", bitrate / 1000.0) else ""

            // Get direct play URL
            val partArr = media.optJSONArray("Part") ?: continue
            // Media without a Part array is skipped, and every Part with a key yields its own
            // stream that shares the Media's label.
            for (j in 0 until partArr.length()) {
                val part = partArr.optJSONObject(j) ?: continue
                val partKey = part.optString("key").takeIf { it.isNotBlank() } ?: continue
                // The part key is a server path appended to the base URL, and the access token is
                // URL-encoded into the query string, so the stream URL carries its own
                // credentials.
                val directUrl = "${config.baseUrl}$partKey?X-Plex-Token=${URLEncoder.encode(config.accessToken, "UTF-8")}"
                val titleParts = listOf(qualityLabel, codec, container, bitrateStr).filter { it.isNotBlank() }
                // This gives titles such as "Direct Play · 1080p · H264 · MKV · 8.5 Mbps"; with no
                // details the title is just "Direct Play".
                val title = if (titleParts.isNotEmpty()) "Direct Play \u00B7 ${titleParts.joinToString(" \u00B7 ")}" else "Direct Play"
                // The addonId is "server_" plus the config id, which marks which server supplied
                // the stream.
                streams.add(
                    AddonStream(
                        name = config.name,
                        title = title,
                        url = directUrl,
                        addonName = config.name,
                        addonId = "server_${config.id}"
                    )
                )
            }
        }
    } catch (_: Throwable) {
        return@withContext emptyList()
    }
    streams
}
