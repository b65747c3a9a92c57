/*
 * Marks a Plex item watched or unwatched through the scrobble or unscrobble endpoint, using its
 * rating key.
 */
package tv.mitalin.iptv.server

import java.net.URLEncoder

suspend fun PlexClient.setWatchedBody(
    watched: Boolean,
    config: MediaServerConfig,
    ratingKey: String,
): Result<Unit> = runCatching {
    val path = if (watched) "scrobble" else "unscrobble"
    // The rating key is URL-encoded into the key parameter.
    val url = "${config.baseUrl}/:/$path" +
        "?identifier=com.plexapp.plugins.library&key=${URLEncoder.encode(ratingKey, "UTF-8")}"
    // An error status throws, so the Result is a failure.
    PlexClient.http.newCall(buildRequest(url, config)).execute().use { if (!it.isSuccessful) error("HTTP ${it.code}") }
}
