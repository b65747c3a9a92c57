package tv.mitalin.iptv.server

import tv.mitalin.iptv.addon.AddonStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Talks to a Jellyfin or Emby server over HTTP: stream lookup, Quick Connect and playback
 * reporting. Every network call runs on Dispatchers.IO.
 */
class JellyfinEmbyClient {

    data class QuickConnectState(
        val secret: String,
        val code: String,
        val authenticated: Boolean
    )

    companion object {
        /**
         * One client is shared by every instance, so all requests reuse the same connection pool.
         */
        val http = OkHttpClient()
    }

    fun authHeader(accessToken: String?, deviceId: String): String {
        val token = accessToken?.trim().orEmpty()
        // With no token the Token field is left out entirely, which is the form used before login,
        // such as during Quick Connect.
        val tokenPart = if (token.isBlank()) "" else ", Token=\"$token\""
        return "MediaBrowser Client=\"Velora IPTV\", Device=\"TV\", DeviceId=\"$deviceId\", Version=\"1.0\"$tokenPart"
    }

    /**
     * Fetch the playable source paths for a Jellyfin/Emby movie or episode once the user
     * picks it. We call /Users/{uid}/Items/{id}/PlaybackInfo and build one static /stream
     * URL (with the MediaSourceId and api_key query args) per MediaSource entry.
     *
     * Falls back to a single static stream URL when no MediaSource is listed, and returns
     * an empty list when the request or the parsing fails.
     */
    suspend fun getStreamsForItem(rawItemId: String, config: MediaServerConfig): List<AddonStream> = withContext(Dispatchers.IO) {
        runCatching {
            val userEnc = URLEncoder.encode(config.userId, "UTF-8")
            val itemEnc = URLEncoder.encode(rawItemId, "UTF-8")

            // Ask PlaybackInfo for the actual MediaSource IDs / containers rather than guessing.
            val request = buildRequest(
                url = "${config.baseUrl}/Users/${config.userId}/Items/$itemEnc/PlaybackInfo?UserId=$userEnc",
                config = config,
                method = "POST",
                body = "{}"
            )
            // A non-success status yields null and so falls through to the single fallback URL.
            // Only a thrown exception makes the whole call return an empty list.
            val resp = http.newCall(request).execute().use { r ->
                if (r.isSuccessful) r.body?.string() else null
            }
            val streams = mutableListOf<AddonStream>()
            // The token rides in the query string so each stream URL carries its own credentials
            // as a plain string.
            val apiKeyQs = "api_key=${URLEncoder.encode(config.accessToken, "UTF-8")}"

            if (resp != null && resp.isNotBlank()) {
                val mediaSources = JSONObject(resp).optJSONArray("MediaSources")
                if (mediaSources != null && mediaSources.length() > 0) {
                    for (i in 0 until mediaSources.length()) {
                        val src = mediaSources.optJSONObject(i) ?: continue
                        // A source without an Id falls back to the item id itself.
                        val sourceId = src.optString("Id").ifBlank { rawItemId }
                        // The default of "mkv" applies only when the key is missing.
                        val container = src.optString("Container", "mkv").uppercase(Locale.US)
                        val bitrate = src.optLong("Bitrate", 0L)
                        val bitrateLabel = if (bitrate > 0) {
                            // For example, a Bitrate of 8_500_000 becomes "8.5 Mbps".
                            val mbps = bitrate / 1_000_000.0
                            String.format(Locale.US, "%.1f Mbps", mbps)
                        } else ""

                        // Pull quality info from the first video stream so the label shows resolution and codec
                        var videoCodec = ""
                        var resolution = ""
                        val mediaStreams = src.optJSONArray("MediaStreams")
                        if (mediaStreams != null) {
                            for (s in 0 until mediaStreams.length()) {
                                val ms = mediaStreams.optJSONObject(s) ?: continue
                                if (ms.optString("Type").equals("Video", ignoreCase = true)) {
                                    videoCodec = ms.optString("Codec").uppercase(Locale.US)
                                    val height = ms.optInt("Height", 0)
                                    val width  = ms.optInt("Width",  0)
                                    resolution = when {
                                        // Either dimension is enough. A letterboxed 3840x1600
                                        // counts as 4K and 1920x800 as 1080p.
                                        height >= 2100 || width >= 3800 -> "4K"
                                        height >= 1000 || width >= 1900 -> "1080p"
                                        height >= 700  || width >= 1200 -> "720p"
                                        // Below the named tiers the raw height is used, so 480
                                        // gives "480p". A height of 0 with a narrow width gives no
                                        // label.
                                        height > 0 -> "${height}p"
                                        else -> ""
                                    }
                                    // Only the first Video stream is considered.
                                    break
                                }
                            }
                        }

                        val streamUrl = "${config.baseUrl}/Videos/$rawItemId/stream" +
                            "?static=true&MediaSourceId=$sourceId&$apiKeyQs"
                        val qualityParts = listOf(resolution, videoCodec, container, bitrateLabel)
                            .filter { it.isNotBlank() }
                        // For example, "Direct Play · 1080p · H264 · MKV · 8.5 Mbps". Blank parts
                        // are dropped, not left as empty separators.
                        val labelText = if (qualityParts.isNotEmpty())
                            "Direct Play · ${qualityParts.joinToString(" · ")}"
                        else
                            "Direct Play ($container)"

                        streams.add(AddonStream(
                            addonName = config.name,
                            label     = labelText,
                            url       = streamUrl,
                            sourceTag = config.name,
                            serverId  = "server_${config.id}"
                        ))
                    }
                }
            }

            // Fallback: no MediaSource listed — build a single stream URL using the item ID
            // directly. This keeps the item card visible with a playable (if unspecific) source.
            if (streams.isEmpty()) {
                val streamUrl = "${config.baseUrl}/Videos/$rawItemId/stream" +
                    "?static=true&$apiKeyQs"
                streams.add(AddonStream(
                    addonName = config.name,
                    label     = "Direct Play",
                    url       = streamUrl,
                    sourceTag = config.name,
                    serverId  = "server_${config.id}"
                ))
            }

            streams
        }.getOrDefault(emptyList())
    }

    suspend fun initiateQuickConnect(rawUrl: String, existingServerId: String?): Result<Pair<String, QuickConnectState>> = withContext(Dispatchers.IO) {
        runCatching {
            val baseUrl = ServerStore.normalizeBaseUrl(rawUrl, 8096)
            require(baseUrl.isNotBlank()) { "Server URL is required" }

            // A new id is the first 10 hex digits of a random UUID. Reusing an existing id keeps
            // the DeviceId the same across retries.
            val serverId = existingServerId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString().replace("-", "").take(10)
            val deviceId = "Velora_$serverId"
            val authorization = authHeader(null, deviceId)
            val request = okhttp3.Request.Builder()
                .url("$baseUrl/QuickConnect/Initiate")
                .header("Accept", "application/json")
                .header("Authorization", authorization)
                .header("X-Emby-Authorization", authorization)
                .post(ByteArray(0).toRequestBody(null, 0, 0))
                .build()

            val body = http.newCall(request).execute().use { response ->
                if (response.code == 401 || response.code == 403 || response.code == 404) {
                    throw IllegalStateException("Quick Connect is not enabled on this server.")
                }
                if (!response.isSuccessful) throw IllegalStateException("Quick Connect request failed (HTTP ${response.code})")
                response.body?.string() ?: throw IllegalStateException("Empty response from server")
            }

            val json = JSONObject(body)
            // Accept both PascalCase and camelCase keys.
            val secret = json.optString("Secret").ifBlank { json.optString("secret") }.trim()
            val code = json.optString("Code").ifBlank { json.optString("code") }.trim()
            // The PascalCase key wins when present, and camelCase is read only as its default.
            val authenticated = json.optBoolean("Authenticated", json.optBoolean("authenticated", false))

            if (secret.isBlank() || code.isBlank()) {
                throw IllegalStateException("Unexpected Quick Connect response from server.")
            }

            serverId to QuickConnectState(secret = secret, code = code, authenticated = authenticated)
        }
    }

    suspend fun isQuickConnectEnabled(rawUrl: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val baseUrl = ServerStore.normalizeBaseUrl(rawUrl, 8096)
            // A blank URL reports false without making a request.
            if (baseUrl.isBlank()) return@runCatching false

            val request = okhttp3.Request.Builder()
                .url("$baseUrl/QuickConnect/Enabled")
                .header("Accept", "application/json")
                .get()
                .build()

            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use false
                val body = response.body?.string()?.trim().orEmpty()
                // The endpoint answers with a bare JSON boolean. Any other body counts as
                // disabled.
                body.equals("true", ignoreCase = true)
            }
        }.getOrDefault(false)
    }

    suspend fun reportProgress(
        rawItemId: String,
        positionMs: Long,
        durationMs: Long,
        isStopped: Boolean,
        isPaused: Boolean,
        config: MediaServerConfig
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Jellyfin uses .NET ticks where 1 tick = 100ns, so 1ms = 10 000 ticks
            val positionTicks = positionMs.coerceAtLeast(0L) * 10_000L

            val payload = JSONObject().apply {
                put("ItemId", rawItemId)
                // For example, 90_000 ms becomes 900_000_000 ticks. Negative positions are sent as
                // 0.
                put("PositionTicks", positionTicks)
                put("IsPaused", isPaused)
                put("CanSeek", true)
            }

            val path = if (isStopped) "/Sessions/Playing/Stopped" else "/Sessions/Playing/Progress"
            val url = "${config.baseUrl}$path"
            http.newCall(
                buildRequest(url, config, method = "POST", body = payload.toString())
            ).execute().close()

            // Auto-mark watched when at least 90 % of duration has been played
            if (durationMs > 0 && positionMs.toDouble() / durationMs >= 0.90) {
                // For example, 54 minutes of a 60-minute item gives 0.90 and marks it watched. A
                // zero duration never triggers this.
                setWatched(config, rawItemId, true)
            }
        }
    }
}
