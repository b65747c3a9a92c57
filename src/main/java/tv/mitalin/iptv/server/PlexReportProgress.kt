/*
 * Reports the playback state to the Plex timeline endpoint, then marks the item watched once
 * playback reaches 90 percent.
 */
package tv.mitalin.iptv.server

import java.net.URLEncoder

suspend fun PlexClient.reportProgressBody(
    isStopped: Boolean,
    isPaused: Boolean,
    durationMs: Long,
    positionMs: Long,
    config: MediaServerConfig,
    ratingKey: String,
): Result<Unit> = runCatching {
    val state = when {
        isStopped -> "stopped"; isPaused -> "paused"; else -> "playing"
    }
    // The duration is floored at 1000 ms and the position is clamped into it, so a position of
    // 5000 ms with a duration of 0 is sent as 1000.
    val safeDuration = if (durationMs >= 1000L) durationMs else 1000L
    val safePosition = positionMs.coerceIn(0L, safeDuration)
    val url = "${config.baseUrl}/:/timeline" +
        "?ratingKey=${URLEncoder.encode(ratingKey, "UTF-8")}" +
        "&key=${URLEncoder.encode("/library/metadata/$ratingKey", "UTF-8")}" +
        "&state=$state&time=$safePosition&duration=$safeDuration"
    PlexClient.http.newCall(buildRequest(url, config)).execute().close()
    // The check uses the raw values, so 9000 of 10000 ms counts as watched.
    if (durationMs > 0L && positionMs.toDouble() / durationMs >= 0.90) {
        setWatched(config, ratingKey, true)
    }
}
